/*
 * Shows the alarm list as card rows, each with the time, a day summary, an optional name and an
 * on/off toggle. A tap, or Edit or Duplicate in the popup menu, places a fresh AlarmHelper and the
 * row's model into the SetAlarmHelper singleton and starts SetAlarmActivity for a result. Removal
 * has two steps: the chosen model waits in modelToRemove until the confirmation dialog's Yes
 * deletes it through AlarmHelper and from the list. MainFragment is then told to show its empty
 * layout if no alarms remain. Toggling active saves through AlarmHelper.updateAlarm and redraws
 * the list.
 */
package com.rennenia.alarmclock.adapters;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.activities.SetAlarmActivity;
import com.rennenia.alarmclock.dialogs.AreYouSureDialog;
import com.rennenia.alarmclock.fragments.MainFragment;
import com.rennenia.alarmclock.helpers.AlarmHelper;
import com.rennenia.alarmclock.helpers.SetAlarmHelper;
import com.rennenia.alarmclock.interfaces.AreYouSureClickListener;
import com.rennenia.alarmclock.models.AlarmModel;
import com.rennenia.alarmclock.utils.ThemeManager;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmsListAdapter extends ArrayAdapter<AlarmModel> implements AreYouSureClickListener{

    private Activity context;

    private ArrayList<AlarmModel> alarmModels;

    private MainFragment mainFragment;


    private DialogFragment alarmDialog;

    /**
     * Holds the alarm waiting for confirmation. A second remove request before answering replaces
     * it, so only the latest choice is deleted.
     */
    private AlarmModel modelToRemove;

    /**
     * Stored as the row view's tag so recycled rows reuse the looked-up child views instead of
     * searching for them again.
     */
    public static class ViewHolder {
        public CardView cardView;
        public TextView timeTv;
        public TextView daysTv;
        public TextView nameTv;
        public Button activeBtn;
        public Button removeBtn;
        public Button menuBtn;
    }


    public AlarmsListAdapter(Activity context, ArrayList<AlarmModel> alarmModels, MainFragment mainFragment) {
        // The same list is passed to ArrayAdapter and kept in alarmModels. Adding to or removing
        // from the field changes what the adapter counts and shows once notifyDataSetChanged runs.
        super(context, R.layout.alarms_list_row, alarmModels);
        this.context = context;
        this.alarmModels = alarmModels;
        this.mainFragment = mainFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A new row is inflated only when no recycled view is offered. Either way the holder is
        // read from the tag below.
        if (rowView == null) {
            LayoutInflater layoutInflater = context.getLayoutInflater();
            rowView = layoutInflater.inflate(R.layout.alarms_list_row, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.cardView = rowView.findViewById(R.id.alarms_list_row_card);
            viewHolder.timeTv = rowView.findViewById(R.id.alarm_list_row_hour_tv);
            viewHolder.daysTv = rowView.findViewById(R.id.alarm_list_row_days_tv);
            viewHolder.nameTv = rowView.findViewById(R.id.alarm_list_row_name_tv);
            viewHolder.activeBtn = rowView.findViewById(R.id.alarm_list_row_enable_btn);
            viewHolder.removeBtn = rowView.findViewById(R.id.alarm_list_row_delete_btn);
            viewHolder.menuBtn = rowView.findViewById(R.id.alarm_list_row_menu_btn);

            rowView.setTag(viewHolder);
        }

        final ViewHolder viewHolder = (ViewHolder) rowView.getTag();

        ThemeManager themeManager = ThemeManager.getInstance(getContext());
        viewHolder.cardView.setCardBackgroundColor(themeManager.getBackgroundLightColor());

        // Only the dark and blue themes change the text style; any other theme keeps the layout's
        // styling.
        if (themeManager.getCurrentTheme() == ThemeManager.Theme.DARK) {
            viewHolder.timeTv.setTextAppearance(getContext(), R.style.Timer_Big_ThemeDark);
            viewHolder.daysTv.setTextAppearance(getContext(), R.style.Timer_Small_ThemeDark);
        } else if (themeManager.getCurrentTheme() == ThemeManager.Theme.BLUE) {
            viewHolder.timeTv.setTextAppearance(getContext(), R.style.Timer_Big_ThemeBlue);
            viewHolder.daysTv.setTextAppearance(getContext(), R.style.Timer_Small_ThemeBlue);
        }

        // This runs after setTextAppearance, which can set a text color, so the time and name
        // always end up white.
        viewHolder.timeTv.setTextColor(Color.WHITE);
        viewHolder.nameTv.setTextColor(Color.WHITE);

        final AlarmModel model = alarmModels.get(position);

        // days is read Monday first, index 0 to Sunday at index 6. The summary is "everyday" only
        // when all entries are true.
        boolean everyDay = true;
        boolean days[] = model.getDays();
        for (boolean day : days) {
            if (!day) {
                everyDay = false;
                break;
            }
        }

        String daysStr = "";

        // Selected weekdays are joined in Monday-to-Sunday order, each followed by a space except
        // Sunday. For example, Monday, Wednesday and Friday produce those three names with a
        // trailing space.
        if (!everyDay) {
            if (days[0]) { // mon
                daysStr += context.getString(R.string.weekday_mon) + " ";
            }
            if (days[1]) { // tue
                daysStr += context.getString(R.string.weekday_tue) + " ";
            }
            if (days[2]) { // wed
                daysStr += context.getString(R.string.weekday_wen) + " ";
            }
            if (days[3]) { // thu
                daysStr += context.getString(R.string.weekday_thu) + " ";
            }
            if (days[4]) { // fri
                daysStr += context.getString(R.string.weekday_fri) + " ";
            }
            if (days[5]) { // sat
                daysStr += context.getString(R.string.weekday_sat) + " ";
            }
            if (days[6]) { // sun
                daysStr += context.getString(R.string.weekday_sun);
            }
        } else {
            daysStr = context.getString(R.string.everyday);
        }

        // A one-shot alarm shows today or tomorrow instead of weekdays. Example: at 22:00, an
        // alarm for 07:30 has already passed today, so one day (INTERVAL_DAY, 24 h in ms) is added
        // and the day of month differs, giving tomorrow. An alarm for 23:00 stays today.
        if (model.isOneShot()) {
            Calendar calendar = Calendar.getInstance();
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

            calendar.set(Calendar.HOUR_OF_DAY, model.getHour());
            calendar.set(Calendar.MINUTE, model.getMinute());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            long alarmTime = calendar.getTimeInMillis();

            if (System.currentTimeMillis() > alarmTime) {
                alarmTime += AlarmManager.INTERVAL_DAY;
            }

            calendar.setTimeInMillis(alarmTime);
            int alarmDay = calendar.get(Calendar.DAY_OF_MONTH);

            if (alarmDay == currentDay) {
                daysStr = context.getString(R.string.today);
            } else {
                daysStr = context.getString(R.string.tomorrow);
            }
        }

        // Listeners are set again on every bind because recycled rows would otherwise keep
        // listeners holding an earlier position's model.
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlarmDialog(model, true);
            }
        });
        viewHolder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showOptions(v, model);
                return true;
            }
        });
        viewHolder.timeTv.setText(model.getTimeString());
        viewHolder.daysTv.setText(daysStr);
        // A name equal to the default alarm string, ignoring case, is hidden by showing an empty
        // label.
        if (!model.getAlarmName().equalsIgnoreCase(context.getString(R.string.alarm))) {
            viewHolder.nameTv.setText(model.getAlarmName());
        } else {
            viewHolder.nameTv.setText("");
        }
        // Inactive alarms are drawn at 40% opacity with the disabled icon.
        if (model.isActive()) {
            viewHolder.activeBtn.setBackgroundResource(R.drawable.alarm_enabled);
            viewHolder.cardView.setAlpha(1.0f);
        } else {
            viewHolder.activeBtn.setBackgroundResource(R.drawable.alarm_disabled);
            viewHolder.cardView.setAlpha(0.4f);
        }
        viewHolder.activeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alpha changes at once, while the icon updates when notifyDataSetChanged
                // rebinds the row. The change is saved before that redraw.
                if (model.isActive()) {
                    model.setIsActive(false);
                    viewHolder.cardView.setAlpha(0.4f);
                } else {
                    model.setIsActive(true);
                    viewHolder.cardView.setAlpha(1.0f);
                }
                new AlarmHelper(context).updateAlarm(model);
                notifyDataSetChanged();
            }
        });

        viewHolder.removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modelToRemove = model;
                showAreYouSureDialog();
            }
        });

        viewHolder.menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions(v, model);
            }
        });

        return rowView;
    }

    public void addAlarm(AlarmModel alarmModel) {
        alarmModels.add(alarmModel);
        notifyDataSetChanged();
    }

    public void setAlarmModelNotActive(int id) {
        // Only the first alarm with a matching id is changed. If no id matches, nothing is
        // redrawn.
        for (AlarmModel model : alarmModels) {
            if (model.getId() == id) {
                model.setIsActive(false);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void clearAlarmDialog() {
        alarmDialog = null;
    }


    private void showOptions(View view, final AlarmModel model) {
        final PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_alarm, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_edit) {
                    showAlarmDialog(model, true);
                } else if (menuItem.getItemId() == R.id.menu_duplicate) {
                    showAlarmDialog(model, false); // duplicate
                } else if (menuItem.getItemId() == R.id.menu_remove) {
                    modelToRemove = model;
                    showAreYouSureDialog();
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * edit is true for editing and false for duplicating. A new AlarmHelper clears state left by a
     * previous setup. The Intent has no extras, so the singleton is the only way the model reaches
     * the opened screen.
     */
    private void showAlarmDialog(AlarmModel model, boolean edit) {

        SetAlarmHelper.getInstance().setAlarmHelper(new AlarmHelper(context));
        SetAlarmHelper.getInstance().setAlarmModel(model);
        SetAlarmHelper.getInstance().getAlarmHelper().setEdit(edit);

        // The request code identifies this launch in the hosting activity's onActivityResult.
        context.startActivityForResult(new Intent(context, SetAlarmActivity.class), MainFragment.SET_ALARM_REQUEST_CODE);
    }


    /**
     * The cast requires the Activity given to the constructor to be a FragmentActivity. The dialog
     * answers through this adapter's AreYouSureClickListener methods.
     */
    private void showAreYouSureDialog() {
        DialogFragment areYouSureDialog = new AreYouSureDialog(this, context.getString(R.string.are_you_sure_remove_alarm));
        areYouSureDialog.show(((FragmentActivity)context).getSupportFragmentManager(), "AlarmDialog");
    }


    @Override
    public void areYouSureOnYesClick() {
        // The stored alarm is deleted first, then dropped from the shared list, and the list is
        // redrawn. The empty layout appears only when the list is now empty and a fragment was
        // supplied.
        new AlarmHelper(context).removeAlarm(modelToRemove);
        alarmModels.remove(modelToRemove);
        notifyDataSetChanged();
        if (alarmModels.size() == 0 && mainFragment != null) {
            mainFragment.showNoAlarmsLayout();
        }
    }

    @Override
    public void areYouSureOnNoClick() {

    }
}
