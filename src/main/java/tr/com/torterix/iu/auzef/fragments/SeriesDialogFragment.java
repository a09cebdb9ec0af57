/*
 * Dialog listing the books in a book's series on behalf of a BaseFragment host. onCreateView
 * either refills an adapter passed in or builds a new one, then hands it back through
 * setSeriesBooksAdapter so the host holds the adapter this list uses. The close label and the back
 * key both ask the host to close the dialog through seriesFragmentClose.
 */
package tr.com.torterix.iu.auzef.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.adapters.SeriesBooksAdapter;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.pojo.Book;

public class SeriesDialogFragment extends BasePromptFragment {

    private Book book;
    private ListView lstListView;
    private TextView txtClose;
    private BaseFragment baseFragment;
    private SeriesBooksAdapter adapter;

    /**
     * The adapter may be null; onCreateView then creates one over the series books.
     */
    public SeriesDialogFragment(BaseFragment baseFragment, Book book, SeriesBooksAdapter adapter) {
        this.book = book;
        this.baseFragment = baseFragment;
        this.adapter = adapter;
    }

    // Used when the system recreates the dialog; its book is gone then, so it closes.
    public SeriesDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a book there is nothing to list, so the dialog closes itself.
        if (book == null)
            dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        configureDialogWindow();
        View view = inflater.inflate(R.layout.fragment_series, container);
        lstListView = view.findViewById(R.id.lstListView);
        txtClose = view.findViewById(R.id.txtClose);
        List<Book> seriesBooks = book.getSeriesData().getSerieBooks();
        if (adapter == null) {
            /* create adapter from scratch and set it as usual */
            this.adapter = new SeriesBooksAdapter(seriesBooks, IUApplication.getInstance().getApplicationContext(),
                    baseFragment);
        } else {
            /* update the data array of the existing adapter */
            this.adapter.updateBookList(seriesBooks);
        }

        lstListView.setAdapter(this.adapter);
        onClicks(view);
        // Whichever branch produced the adapter, the host now holds the same instance the list is
        // showing.
        baseFragment.setSeriesBooksAdapter(this.adapter);
        return view;
    }

    private void onClicks(View view) {
        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseFragment.seriesFragmentClose();
            }
        });

        // The root view must be focusable and focused for its key listener to receive the back
        // key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    baseFragment.seriesFragmentClose();
                    // Returning true consumes the back key event, so closing goes only through the
                    // host.
                    return true;
                }
                return false;
            }
        });

    }
}
