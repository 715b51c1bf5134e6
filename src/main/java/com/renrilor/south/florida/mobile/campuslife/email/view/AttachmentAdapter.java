/*
 * Feeds a RecyclerView one card per email attachment from a list the adapter keeps by reference.
 * onCreateViewHolder inflates a view through inflateViewHolder. onBindViewHolder casts the holder
 * and passes it to bindViewHolder. That method sets the name and type icon, then gives the card
 * view and its position to the RowListener, so click handling lives in the caller.
 */
package com.renrilor.south.florida.mobile.campuslife.email.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.RowListener;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAttachment;
import com.renrilor.south.florida.mobile.campuslife.email.store.AttachmentUtils;

import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter{
    /**
     * Stored as given, not copied: later changes to the caller's list change getItemCount and
     * binding, but nothing here notifies the RecyclerView.
     */
    private List<EmailAttachment> attachments;
    private RowListener listener;

    public AttachmentAdapter(List<EmailAttachment> attachments, RowListener listener){
        this.attachments = attachments;
        this.listener = listener;
    }

    @Override
    public int getItemCount(){
        return attachments.size();
    }

    public AttachmentViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_email_attachment_item,
            parent, false);
        return new AttachmentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        // The cast holds because onCreateViewHolder only ever returns AttachmentViewHolder.
        bindViewHolder((AttachmentViewHolder) holder, position);
    }

    public void bindViewHolder(AttachmentViewHolder viewHolder, int position){
        EmailAttachment a = attachments.get(position);
        viewHolder.nameView.setText(a.getName());
        viewHolder.iconView.setImageResource(AttachmentUtils.getIconForAttachment(a));

        if(listener != null){
            // Runs on every bind, so the listener can see the same position again as rows are
            // recycled and must not assume one call per card.
            listener.onViewAction(viewHolder.cardView, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Uses List.get directly, so a position outside the list throws IndexOutOfBoundsException
     * instead of returning null.
     */
    public EmailAttachment getAttachment(int position){
        return attachments.get(position);
    }

    static class AttachmentViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        View cardView;
        ImageView iconView;

        AttachmentViewHolder(View v){
            super(v);
            cardView = v.findViewById(R.id.email_attachment_card_view);
            nameView = (TextView) v.findViewById(R.id.email_attachment_name);
            iconView = (ImageView) v.findViewById(R.id.email_attachment_icon);
        }
    }
}
