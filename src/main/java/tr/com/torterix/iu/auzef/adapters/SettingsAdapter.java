/*
 * Lists books on the settings screen, one row per Book showing its name, file size and a delete
 * icon. Tapping the icon asks the owning SettingsFragment to show a removal dialog for that book.
 * Rows are recycled through ViewHolder, and the list passed to the constructor is read directly on
 * every call.
 */
package tr.com.torterix.iu.auzef.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.fragments.SettingsFragment;
import tr.com.torterix.iu.auzef.pojo.Book;

public class SettingsAdapter extends BaseAdapter {

    private Context context;
    private Fragment fragmentToTrig;
    private List<Book> books;

    public SettingsAdapter(List<Book> books, Context context, Fragment fragmentToTrig) {
        this.books = books;
        this.context = context;
        this.fragmentToTrig = fragmentToTrig;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final Book book = books.get(position);
        ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_settings_item, parent,
                    false);

            holder = new ViewHolder();
            holder.txtLessonName = rowView.findViewById(R.id.txtLessonName);
            holder.txtDelete = rowView.findViewById(R.id.txtDelete);
            holder.imgDelete = rowView.findViewById(R.id.imgDelete);
            holder.imgHeaderBack = rowView.findViewById(R.id.imgHeaderBack);
            holder.RLThinDivider = rowView.findViewById(R.id.RLThinDivider);



            // Fonts are set once at inflation because they do not depend on the book shown.
            holder.txtDelete.setTypeface(IUApplication.getInstance().getTypFace("SourceSansProRegular"), Typeface.NORMAL);
            holder.txtLessonName.setTypeface(IUApplication.getInstance().getTypFace("SourceSansProRegular"), Typeface.NORMAL);


            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // The lesson's name is preferred when the book has a lesson; otherwise the book's own name
        // is used.
        holder.txtLessonName.setText(book.getLesson() != null ? ""+book.getLesson().getName() : book.getName());
        itemOnclick(holder, book);
        holder.txtDelete.setText(book.getBookFileSize());
        // Divider hidden only on the last row.
        holder.RLThinDivider.setVisibility(getCount()-1 == (position) ? View.GONE : View.VISIBLE);
        // The header image appears only on the first row, position 0.
        holder.imgHeaderBack.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        return rowView;
    }

    /**
     * Rebound on every getView so a recycled row targets its current book; fragmentToTrig must be
     * a SettingsFragment or the cast throws.
     */
    private void itemOnclick(final ViewHolder holder, final Book book) {
        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
           ((SettingsFragment)fragmentToTrig).showRemoveBookDialog(book);
            }
        });
    }

    private static class ViewHolder {

        TextView txtLessonName;
        ImageView imgDelete;
        TextView txtDelete;
        ImageView imgHeaderBack;
        RelativeLayout RLThinDivider;
    }
}
