/*
 * Caches the title TextView of an inflated option row and sets its typeface once, so binding only
 * has to change the text.
 */
package mitetec.botubes.Option;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class OptionHolder extends RecyclerView.ViewHolder {

    final TextView tvTitle;

    OptionHolder(View itemView) {
        super(itemView);
        tvTitle = itemView.findViewById(R.id.option_item_title);
        tvTitle.setTypeface(Utils.regularPanton);
    }
}
