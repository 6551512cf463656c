/*
 * Binds a list of ranking summaries, one row per ranking, each row showing up to eight ranked
 * users with avatar and numbered name, plus the ranking's icon, name and a "more" button. A single
 * click listener is shared by every avatar and every "more" button. The tags set on those views
 * (the user, or the ranking's title and type) let that listener tell what was tapped. The first
 * rows get background colors from resources, or from fixed RGB values when no Context is given.
 * Without a Context the adapter reports zero rows, so getView never needs the missing inflater.
 */
package com.avos.minute;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.minute.data.User;
import com.avos.minute.handler.UserSummaryResponseHandler.UserRankSummary;
import com.avos.minute.tools.ImageFetcherOptions;
import com.avos.minute.tools.ImageFetcherOptions.ImageSpec;
import com.avos.minute.util.ImageLoadingTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FeaturedUserSummaryAdapter extends BaseAdapter {

    /**
     * Slot i of each array is the avatar and name pair for rank i, and both arrays hold 8 entries
     * to match the holder's arrays.
     */
    private static int[] userAvatarIds = { R.id.user_avatar_rank_0, R.id.user_avatar_rank_1, R.id.user_avatar_rank_2,
            R.id.user_avatar_rank_3, R.id.user_avatar_rank_4, R.id.user_avatar_rank_5, R.id.user_avatar_rank_6,
            R.id.user_avatar_rank_7 };

    private static int[] userNameIds = { R.id.user_name_rank_0, R.id.user_name_rank_1, R.id.user_name_rank_2,
            R.id.user_name_rank_3, R.id.user_name_rank_4, R.id.user_name_rank_5, R.id.user_name_rank_6,
            R.id.user_name_rank_7 };

    /**
     * One background color per leading row: position 0 green, 1 blue, 2 yellow.
     */
    private static int[] summaryBkColorIds = { R.color.featured_user_bk_green, R.color.featured_user_bk_blue,
            R.color.featured_user_bk_yellow };

    private static int rankIconId = R.id.rank_type_icon;
    private static int rankTypeId = R.id.rank_type_text;
    private static int loadMoreId = R.id.user_rank_list_more;

    boolean isSelf = false;
    String loginUserId = "";
    protected LayoutInflater inflater = null;
    List<UserRankSummary> content = null;
    OnClickListener listener = null;

    DisplayImageOptions avatarOption = ImageFetcherOptions.getInstance(ImageSpec.AVATAR_NORMAL);
    ImageLoader imageLoader = ImageLoader.getInstance();
    ImageLoadingTracker loadingTracker = new ImageLoadingTracker();
    /**
     * Resolved once in the constructor, so getView never goes back to resources for colors.
     */
    private int[] summaryBkColors = new int[summaryBkColorIds.length];

    public FeaturedUserSummaryAdapter(Context context, String userId, boolean isSelfItem, List<UserRankSummary> items) {
        this.isSelf = isSelfItem;
        this.loginUserId = userId;
        if (context != null) {
            this.inflater = LayoutInflater.from(context);

            for (int i = 0; i < summaryBkColorIds.length; i++) {
                summaryBkColors[i] = context.getResources().getColor(summaryBkColorIds[i]);
            }
        } else {
            // Fallback RGB triples used when there is no Context to read the color resources from.
            summaryBkColors[0] = Color.rgb(46, 204, 113);
            summaryBkColors[1] = Color.rgb(52, 152, 219);
            summaryBkColors[2] = Color.rgb(241, 196, 15);
        }

        this.content = items;
    }

    @Override
    public int getCount() {
        // Reports zero rows when either the inflater or the list is missing, so an adapter built
        // without a Context shows nothing.
        return !(inflater == null || content == null) ? content.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions and a missing list both yield null instead of an exception.
        return (content != null && position >= 0 && position < content.size()) ? content.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserRankSummary rankSummary = (UserRankSummary) getItem(position);
        if (rankSummary == null) {
            // A missing summary yields no view at all.
            return null;
        }

        UserRankSummaryHolder holder;
        View result = convertView;
        if (result == null) {
            holder = new UserRankSummaryHolder();

            result = this.inflater.inflate(R.layout.item_popular_users, parent, false);

            holder.typeIcon = (ImageView) result.findViewById(rankIconId);
            holder.typeName = (TextView) result.findViewById(rankTypeId);
            holder.loadMore = (TextView) result.findViewById(loadMoreId);

            // All 8 slots are looked up, since a recycled view may later show a row with more users.
            for (int i = 0; i < 8; i++) {
                holder.rankUsers[i] = (ImageView) result.findViewById(userAvatarIds[i]);
                holder.rankUserNames[i] = (TextView) result.findViewById(userNameIds[i]);
            }

            result.setTag(holder);
        } else {
            holder = (UserRankSummaryHolder) result.getTag();
        }

        // Binds at most 8 users, so a ranking with 10 users shows only ranks 1 to 8.
        for (int i = 0; i < 8 && i < rankSummary.users.size(); i++) {
            User user = rankSummary.users.get(i);

            // The user is stored on the avatar so the shared listener can read which user was
            // tapped.
            holder.rankUsers[i].setTag(R.id.tag_user, user);

            imageLoader.displayImage(user.getProfileUrl(), holder.rankUsers[i], avatarOption, loadingTracker);

            // Ranks are shown 1-based, so the first user reads "1 " followed by the username.
            holder.rankUserNames[i].setText(String.format("%d %s", i + 1, user.getUsername()));

            holder.rankUsers[i].setOnClickListener(listener);
        }
        // Slots past this row's users are hidden, so a recycled view shows none of its former row's.
        for (int i = 0; i < 8; i++) {
            holder.rankUsers[i].setVisibility(i < rankSummary.users.size() ? View.VISIBLE : View.INVISIBLE);
            holder.rankUserNames[i].setVisibility(i < rankSummary.users.size() ? View.VISIBLE : View.INVISIBLE);
        }

        imageLoader.displayImage(rankSummary.iconUrl, holder.typeIcon);
        holder.typeName.setText(rankSummary.name);

        // The "more" button carries the ranking's name and type as tags, for the listener to read.
        holder.loadMore.setTag(R.id.tag_title, rankSummary.name);
        holder.loadMore.setTag(R.id.tag_action, rankSummary.type);
        holder.loadMore.setOnClickListener(listener);

        // Only rows 0 to 2 are colored here, one per entry of summaryBkColors.
        if (position < summaryBkColors.length) {
            holder.loadMore.setBackgroundColor(summaryBkColors[position]);
        }
        return result;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public List<UserRankSummary> getList() {
        return content;
    }

    /**
     * Holds the eight avatar and name slots plus the header and "more" views of one row, so a
     * recycled view skips repeated findViewById calls.
     */
    public static class UserRankSummaryHolder {
        public ImageView[] rankUsers = new ImageView[8];
        public TextView[] rankUserNames = new TextView[8];
        public TextView typeName;
        public TextView loadMore;
        public ImageView typeIcon;
    }

}
