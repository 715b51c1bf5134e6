/*
 * Binds a section header row, showing the section title without its first character.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.ui;

import android.view.View;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedSectionItem;

public class FeedHeaderHolder extends BaseViewHolder<FeedSectionItem> {
    TextView headerText;
    private final View rightLine;
    private final View leftLine;
    public FeedHeaderHolder(View itemView) {
        super(itemView);
        headerText = (TextView)itemView.findViewById(R.id.header_text);
        rightLine = itemView.findViewById(R.id.right_line);
        leftLine = itemView.findViewById(R.id.left_line);
    }

    @Override
    public void clearData() {
    }

    @Override
    public void bindItem(FeedSectionItem data) {
        // substring(1) drops the title's first character, so "1Monday" shows as "Monday". An empty
        // title throws StringIndexOutOfBoundsException.
        headerText.setText(data.title.substring(1));
    }

}
