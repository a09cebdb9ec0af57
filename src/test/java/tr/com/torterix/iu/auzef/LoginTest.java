package tr.com.torterix.iu.auzef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;

import tr.com.torterix.iu.auzef.activities.FragmentActivity;

public class LoginTest extends AppTestBase {

    @Test
    public void studentInOneFacultyReachesTheMainScreenWithTheirBooks() {
        FragmentActivity main = login("ogrenci1", "sifre1");
        TextView name = main.findViewById(R.id.txtUserName);
        assertEquals("Ayşe Yılmaz", name.getText().toString());
        ExpandableListView list = main.findViewById(R.id.listView);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertNotNull(app().getLoginCached().getCachedLogin());
        assertEquals(3, app().getUserCached().getAllBooks().size());
    }
}
