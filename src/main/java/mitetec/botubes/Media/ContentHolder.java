/*
 * Holds the views of the header row of the detail list, which MediaBuilder.buildContent fills from
 * Utils.curVideo. The row carries the current video's title, its views and time line, a
 * description that can be shown or hidden, reaction counts, action buttons and the autoplay
 * switch. DetailListAdapter builds this holder for every view type other than 0, which in practice
 * means position 0 only.
 */
package mitetec.botubes.Media;

import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class ContentHolder extends RecyclerView.ViewHolder {
    final TextView tvContentTitle;
    final ImageButton ibDescription;

    final TextView tvContentViewsTime;
    /**
     * The description view starts in whatever state the layout gives it; buildContent then shows
     * or hides it from Utils.openedDescription on every bind.
     */
    final TextView tvContentDescription;

    final ImageButton ibLikes;
    final TextView tvLikes;
    final ImageButton ibDislikes;
    final TextView tvDislikes;
    final ImageButton ibSpeaker;
    final ImageButton ibAddToList;

    /**
     * vAutoplay is the container that buildContent shows only in the Related list mode, while
     * swAutoplay inside it mirrors and saves Utils.autoplay.
     */
    final View vAutoplay;
    final Switch swAutoplay;

    ContentHolder(View view){
        super(view);
        tvContentTitle = view.findViewById(R.id.content_title_view);
        ibDescription = view.findViewById(R.id.description_button);
        tvContentViewsTime = view.findViewById(R.id.content_views_time);
        tvContentDescription = view.findViewById(R.id.description_view);

        ibLikes = view.findViewById(R.id.likes_button);
        tvLikes = view.findViewById(R.id.likes_view);
        ibDislikes = view.findViewById(R.id.dislikes_button);
        tvDislikes = view.findViewById(R.id.dislikes_view);
        ibSpeaker = view.findViewById(R.id.speaker_button);
        ibAddToList = view.findViewById(R.id.add_list_button);

        vAutoplay = view.findViewById(R.id.autoplay_view);
        swAutoplay = view.findViewById(R.id.autoplay);

        // Fonts are fixed per row, so they are applied once here and not on each bind.
        tvContentTitle.setTypeface(Utils.semiBoldPanton);
        tvContentViewsTime.setTypeface(Utils.lightPanton);
        tvLikes.setTypeface(Utils.regularPanton);
        tvDislikes.setTypeface(Utils.regularPanton);
        tvContentDescription.setTypeface(Utils.lightPanton);

    }
}
