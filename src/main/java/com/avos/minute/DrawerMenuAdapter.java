/*
 * Feeds the navigation drawer list with one flat sequence of rows: a profile header at position 0,
 * then one row per menu string, then an optional offline-task row, then a label row, then one row
 * per popular tag. The offline-task row exists only while the task database reports a count above
 * zero, so getCount, getItem and getItemViewType each re-query that count and shift the later
 * positions by one. getView picks a layout from getItemViewType and fills it from getItem. Every
 * click, including clicks on parts of the header, goes to the single listener given to the
 * constructor, with the tapped part told apart by the id argument.
 */
package com.avos.minute;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.Tag;
import com.avos.minute.data.User;
import com.avos.minute.tools.WanpaiDBAHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DrawerMenuAdapter extends BaseAdapter {
    /**
     * Row kinds returned by getItemViewType; their values 0 to 3 must stay below getViewTypeCount
     * so the list can recycle views per kind.
     */
    private static final int PROFILE_HEAD = 0;
    private static final int MENU_OPTION = 1;
    private static final int POPULAR_TAG = 2;
    private static final int POPULAR_TAG_LABEL = 3;
    private static final String TAG = DrawerMenuAdapter.class.getSimpleName();

    /**
     * Held weakly so the adapter does not keep the application alive; getView falls back to an
     * unread count of 0 when the reference has been cleared.
     */
    private WeakReference<PlayshotApplication> appRef;
    private Context context;
    private String[] dropdownMenus;
    private String popularTitle = "";
    private List<Tag> popularTags = new ArrayList<Tag>();
    private User wpLoginUser = null;
    private LayoutInflater inflater = null;
    private AdapterView.OnItemClickListener listener;
    /**
     * Position of the highlighted menu row; the default -1 matches no position, so no row is
     * highlighted until it is set.
     */
    private int currentIndex = -1;
    /**
     * Source of the offline task count, which decides whether the extra offline-task row is
     * present.
     */
    private WanpaiDBAHelper taskCollection;
    /**
     * Format string that receives the task count to build the offline-task row's text.
     */
    private String offlineTaskLabelFormat = "";

    public DrawerMenuAdapter(PlayshotApplication app, Context ctx, String[] dropDownMenus,
            AdapterView.OnItemClickListener listener) {
        this.appRef = new WeakReference<PlayshotApplication>(app);
        this.context = ctx;
        this.dropdownMenus = dropDownMenus;

        this.popularTitle = ctx.getResources().getString(R.string.text_drawer_recommend);
        this.inflater = LayoutInflater.from(this.context);
        this.listener = listener;

        taskCollection = WanpaiDBAHelper.getInstance(ctx);
        offlineTaskLabelFormat = ctx.getResources().getString(R.string.label_offline_task_text_format);
    }

    /**
     * Replaces the tag list in place; the adapter does not call notifyDataSetChanged here, so the
     * caller must refresh the list for the new tags to show.
     */
    public void replaceTags(List<Tag> coll) {
        this.popularTags.clear();
        this.popularTags.addAll(coll);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    @Override
    public int getCount() {
        // Profile row plus menus plus label plus tags, plus one more for the offline-task row when
        // tasks exist. With 5 menus and 4 tags: 5 + 3 + 4 = 12 rows with tasks, and 11 without.
        return this.taskCollection.getTaskCount() > 0 ? this.dropdownMenus.length + 3 + this.popularTags.size()
                : this.dropdownMenus.length + 2 + this.popularTags.size();
    }

    @Override
    public Object getItem(int position) {
        if (0 == position) {
            // The stored user is read again on every call rather than cached, so the header shows
            // whoever is logged in at draw time.
            this.wpLoginUser = WPUserKeeper.readUser(this.context);
            return this.wpLoginUser;
        } else if (position <= this.dropdownMenus.length) {
            return this.dropdownMenus[position - 1];
        } else {
            // With 5 menus and tasks present, position 6 is the offline-task row, 7 is the label,
            // and 8 maps to tag 8 - 5 - 3 = 0. Without tasks, 6 is the label and 7 maps to tag 7 -
            // 5 - 2 = 0.
            if (this.taskCollection.getTaskCount() > 0) {
                if (position <= this.dropdownMenus.length + 1) {
                    return String.format(offlineTaskLabelFormat, this.taskCollection.getTaskCount());
                }
                if (this.dropdownMenus.length + 2 == position) {
                    return this.popularTitle;
                }
                return this.popularTags.get(position - this.dropdownMenus.length - 3);
            } else {
                if (this.dropdownMenus.length + 1 == position) {
                    return this.popularTitle;
                }
                return this.popularTags.get(position - this.dropdownMenus.length - 2);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Fixed at four, one type for each row-kind constant.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Mirrors the position layout of getItem. The label row sits at menus + 2 when the offline
        // row exists and at menus + 1 when it does not; every later position is a tag.
        if (0 == position) {
            return PROFILE_HEAD;
        } else if (position > this.dropdownMenus.length) {
            // the offline task entry is shown like a regular menu option
            if (this.taskCollection.getTaskCount() > 0 && position == this.dropdownMenus.length + 1) {
                return MENU_OPTION;
            } else if (this.taskCollection.getTaskCount() > 0 && position == this.dropdownMenus.length + 2) {
                return POPULAR_TAG_LABEL;
            } else if (position == this.dropdownMenus.length + 1) {
                return POPULAR_TAG_LABEL;
            }
            return POPULAR_TAG;
        }
        return MENU_OPTION;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each branch reuses convertView only through the holder it tagged, which is sound because
        // the list hands back only views of the same view type.
        int choose = getItemViewType(position);
        if (PROFILE_HEAD == choose) {
            MenuProfileHolder holder;
            if (null == convertView) {
                holder = new MenuProfileHolder();
                convertView = this.inflater.inflate(R.layout.item_drawer_head, parent, false);
                holder.profileAvatar = (ImageView) convertView.findViewById(R.id.profile_avatar);
                holder.profileUsername = (TextView) convertView.findViewById(R.id.profile_username);
                holder.shortcut = (ImageView) convertView.findViewById(R.id.menu_shot);
                convertView.setTag(holder);
            } else {
                holder = (MenuProfileHolder) convertView.getTag();
            }
            User myself = (User) getItem(position);
            // A user counts as logged in only with a non-empty object id; a null user or an empty
            // id shows the anonymous title and the default avatar.
            if (null != myself && null != myself.getObjectId() && myself.getObjectId().length() >= 1) {
                holder.profileUsername.setText(myself.getUsername());
                ImageLoader.getInstance().displayImage(myself.getProfileUrl(), holder.profileAvatar);
            } else {
                String anonymousUser = context.getResources().getString(R.string.profile_title_text);
                holder.profileUsername.setText(anonymousUser);
                holder.profileAvatar.setImageResource(R.drawable.avatar);
            }

            // The parent argument is null and the id argument carries a view resource id, so the
            // listener must tell the header's three parts apart by id rather than by position.
            holder.profileUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(null, v, position, R.id.drawer_profile_content);
                }
            });

            holder.profileAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(null, v, position, R.id.profile_avatar);
                }
            });
            holder.shortcut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(null, v, position, R.id.menu_shot);
                }
            });
        } else if (MENU_OPTION == choose) {
            MenuOptionHolder holder;
            if (null == convertView) {
                holder = new MenuOptionHolder();
                convertView = this.inflater.inflate(R.layout.item_drawer_option, parent, false);
                holder.menuIcon = (ImageView) convertView.findViewById(R.id.drawer_icon);
                holder.menuTitle = (TextView) convertView.findViewById(R.id.drawer_title);
                holder.menuCounter = (TextView) convertView
                        .findViewById(R.id.drawer_number);

                holder.backgroundView = convertView.findViewById(R.id.background_shadow);
                convertView.setTag(holder);
            } else {
                holder = (MenuOptionHolder) convertView.getTag();
            }

            // Read on every bind so the badge follows the application's current unread message
            // count.
            int totalUnreadCount = 0;
            if (null != this.appRef.get()) {
                totalUnreadCount = this.appRef.get().getUnreadMsgCount();
            }
            // Only the row at position 4 carries the unread badge; counts above 99 are capped, so
            // 150 shows "99+", while 0 hides the badge.
            if (4 == position && totalUnreadCount > 0) {
                holder.menuCounter.setVisibility(View.VISIBLE);
                if (totalUnreadCount > 99) {
                    holder.menuCounter.setText("99+");
                } else {
                    holder.menuCounter.setText(String.valueOf(totalUnreadCount));
                }

            } else {
                holder.menuCounter.setVisibility(View.GONE);
            }

            // Icons are chosen by fixed positions 1 to 6, so they match the menu strings only
            // while the string array keeps that order.
            switch (position) {
                case 1:
                    holder.menuIcon.setImageResource(R.drawable.ic_menu_home);
                    break;

                case 2:
                    holder.menuIcon.setImageResource(R.drawable.ic_menu_explore);
                    break;
                case 3:
                    holder.menuIcon.setImageResource(R.drawable.ic_menu_invitation);
                    break;
                case 4:
                    holder.menuIcon.setImageResource(R.drawable.ic_menu_activity);
                    break;
                case 5:
                    holder.menuIcon.setImageResource(R.drawable.ic_menu_setting);
                    break;
                case 6:
                    holder.menuIcon.setImageResource(R.drawable.ic_menu_warn);
                    break;
            }
            // INVISIBLE rather than GONE keeps the shadow's space, so the row's layout does not
            // shift when the highlight moves.
            if (position == currentIndex) {
                holder.backgroundView.setVisibility(View.VISIBLE);
            } else {
                holder.backgroundView.setVisibility(View.INVISIBLE);
            }
            // For the offline-task row this is the formatted task-count string, so it shows like
            // any other menu title.
            Object menu = getItem(position);
            holder.menuTitle.setText(menu.toString());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(null, v, position, R.id.drawer_icon);
                }
            });
        } else if (POPULAR_TAG_LABEL == choose) {
            // The label row is static layout with nothing to bind and no click handler.
            if (null == convertView) {
                convertView = this.inflater.inflate(R.layout.item_drawer_tag_label, parent, false);
            }
        } else {
            if (null == convertView) {
                convertView = this.inflater.inflate(R.layout.item_drawer_tag_item, parent, false);
            }
            TextView tagTitle = (TextView) convertView.findViewById(R.id.tag_title);
            Object tag = getItem(position);
            // The tag's text is wrapped in '#' on both sides, so "cats" shows as "#cats#".
            tagTitle.setText("#" + ((Tag) tag).getTag() + "#");
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(null, v, position, R.id.drawer_icon);
                }
            });
        }
        return convertView;
    }

    /**
     * Caches the header's child views so a recycled view skips findViewById.
     */
    private static class MenuProfileHolder {
        public ImageView profileAvatar;
        public TextView profileUsername;
        public ImageView shortcut;
    }

    /**
     * Caches a menu row's child views, including the badge and the highlight shadow, for reuse on
     * recycling.
     */
    private static class MenuOptionHolder {
        public ImageView menuIcon;
        public TextView menuTitle;
        public TextView menuCounter;
        public View backgroundView;
    }
}
