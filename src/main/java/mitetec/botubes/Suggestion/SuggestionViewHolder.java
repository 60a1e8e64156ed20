/*
 * Looks up the icon, title, select button and paste button of one suggestion row and sets the
 * title's font. SuggestionListAdapter creates one each time it binds a row.
 */
package mitetec.botubes.Suggestion;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

public class SuggestionViewHolder {

    final ImageView ivSuggestion;
    final TextView tvSuggestion;
    public final Button bnSelect;
    final ImageButton ibPaste;

    SuggestionViewHolder(View view) {
        ivSuggestion = view.findViewById(R.id.suggestion_item_icon);
        tvSuggestion = view.findViewById(R.id.suggestion_item_title);
        bnSelect = view.findViewById(R.id.suggestion_item_select);
        ibPaste = view.findViewById(R.id.suggestion_item_paste);

        tvSuggestion.setTypeface(Utils.regularPanton);
    }
}
