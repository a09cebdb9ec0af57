/*
 * Shows notifications in a list, one row each, with the day, the upper-cased month and the text. A
 * row is colored gray when the application's read cache marks its notification as read. Rows are
 * recycled through a ViewHolder kept in the view's tag. A click marks the notification read in
 * that cache and passes it to the fragment, which must be a NotificationFragment.
 */
package tr.com.torterix.iu.auzef.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import tr.com.torterix.iu.auzef.R;
import tr.com.torterix.iu.auzef.application.IUApplication;
import tr.com.torterix.iu.auzef.application.MyColors;
import tr.com.torterix.iu.auzef.cache.ReadNtfyCached;
import tr.com.torterix.iu.auzef.devutils.TimeUtils;
import tr.com.torterix.iu.auzef.fragments.NotificationFragment;
import tr.com.torterix.iu.auzef.pojo.Notification;

public class NotificationsAdapter extends BaseAdapter {

	private Context context;
	private IUApplication application;
	private List<Notification> notifications;
	private Fragment fragment;
	private ReadNtfyCached readNtfyCached;

	public NotificationsAdapter(IUApplication application,
								List<Notification> notifications, Context context, Fragment fragment) {
		super();
		this.application = application;
		this.notifications = notifications;
		this.context = context;
		this.fragment = fragment;
		readNtfyCached = application.getReadNtfyCached();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks for no rows and getView is never reached.
		return notifications == null ? 0 : notifications.size();
	}

	@Override
	public Object getItem(int index) {
		return notifications.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id.
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		final Notification notification = notifications.get(index);
		ViewHolder holder;

		// Inflation, view lookup and typefaces happen once per row view; recycled views reuse the
		// holder.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_notification_item,
					parent, false);

			holder = new ViewHolder();

			holder.txtDayVal = convertView.findViewById(R.id.txtDayVal);
			holder.txtMonthVal = convertView.findViewById(R.id.txtMonthVal);
			holder.txtSummary = convertView.findViewById(R.id.txtSummary);
			holder.RLThinDivider = convertView
					.findViewById(R.id.RLThinDivider);
			holder.LLNtfyRow = convertView
					.findViewById(R.id.LLNtfyRow);

			holder.txtMonthVal.setTypeface(application
					.getTypFace("DINbekLight"), Typeface.NORMAL);
			holder.txtDayVal.setTypeface(application.getTypFace("DINbekLight"),
					Typeface.NORMAL);
			holder.txtSummary.setTypeface(application
					.getTypFace("SourceSansProRegular"), Typeface.NORMAL);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Formatted date comes as "day~month"
		String[] tarih = TimeUtils.getFormattedDayMonthYear(notification.getDate()).split("~");

		// Needs at least one "~" in the formatted date; for example, "05~mar" gives day "05" and
		// month "MAR" after upper-casing.
		String gun = tarih[0];
		String ay = tarih[1];

		holder.txtDayVal.setText(gun);
		holder.txtMonthVal.setText(ay.toUpperCase());
		holder.txtSummary.setText(notification.getText());
		// A new listener is set on each bind, so a recycled row acts on the notification it now
		// shows. The click does not redraw, so the read color appears on the next bind.
		holder.LLNtfyRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				readNtfyCached.markNotificationRead(notification.getId());
				((NotificationFragment)fragment).readNotification(notification);
			}
		});
		// The last row gets no divider.
		holder.RLThinDivider.setVisibility(getCount()-1 == index ? View.GONE : View.VISIBLE);

		// Read notifications are shown in a lighter gray
		int color = readNtfyCached.isNotificationRead(notification.getId()) ? MyColors.CLR_878787 : MyColors.CLR_363B41;
		holder.txtDayVal.setTextColor(color);
		holder.txtMonthVal.setTextColor(color);
		holder.txtSummary.setTextColor(color);

		return convertView;
	}

	private static class ViewHolder {
		TextView txtSummary;
		TextView txtMonthVal;
		TextView txtDayVal;
		LinearLayout LLNtfyRow;
		RelativeLayout RLThinDivider;
	}

}
