/*
 * Lists inbox messages in swipeable rows, where a swipe reveals a delete button and a tap on the
 * card opens the message. The list is the caller's own ArrayList, changed in place by addAll,
 * clearAll and both click handlers. Delete removes the row and then tells the
 * MessageDeleteListener; a tap tells the MessageClickListener, marks the message read and rebinds
 * the row so it turns grey.
 */
package com.weldezo.flow.inbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.resource.Color;
import app.resource.DrawableRes;
import app.resource.LayoutIds;
import app.resource.ViewIds;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.weldezo.model.InboxMessage;
import com.weldezo.utils.DebouncedClickListener;
import com.weldezo.utils.WifiUtils;

import java.text.ParseException;
import java.util.ArrayList;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.InboxViewHolder>{

    private ArrayList<InboxMessage> messages;
    /**
     * Keeps each row's open or closed swipe state keyed by message id, so a recycled view does not
     * show another row's state.
     */
    private final ViewBinderHelper viewBinder = new ViewBinderHelper();
    private Context context;
    private MessageDeleteListener messageListener;
    private MessageClickListener clickListener;

    /**
     * Called after the message is already gone from the list.
     */
    interface MessageDeleteListener {
        void onDeletedMessage(InboxMessage message);
    }

    interface MessageClickListener {
        void onMessageClicked(InboxMessage message);
    }

    public void addAll(ArrayList<InboxMessage> newMessages){
        messages.addAll(newMessages);
        notifyDataSetChanged();
    }

    /**
     * Empties the list without notifying the RecyclerView; the screen updates on the next addAll,
     * whose notifyDataSetChanged redraws everything.
     */
    public void clearAll(){ messages.clear(); }

    public InboxAdapter(ArrayList<InboxMessage> messages, Context context, MessageDeleteListener listener, MessageClickListener clickListener){
        this.messages = messages;
        this.context = context;
        this.messageListener = listener;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(@NonNull InboxAdapter.InboxViewHolder inboxViewHolder, int i) {
        if (i == RecyclerView.NO_POSITION) { return; }

        InboxMessage currentMessage = messages.get(i);

        inboxViewHolder.title.setText(currentMessage.getTitle());
        inboxViewHolder.description.setText(currentMessage.getMessage());

        // If the date string cannot be parsed, the raw string is shown instead.
        try {
            String dateString = WifiUtils.formatMessageDate(currentMessage.getDate());
            inboxViewHolder.date.setText(dateString);

        } catch (ParseException e) {
            e.printStackTrace();
            inboxViewHolder.date.setText(currentMessage.getDate());
        }

        inboxViewHolder.icon.setImageDrawable(context.getDrawable(DrawableRes.flag_new_white));

        // Only the exact status "read" greys the title, date and icon circle; any other status
        // gets the unread colours and green circle. Both branches set every colour because holders
        // are recycled.
        if(currentMessage.getStatus().equals("read")){
            inboxViewHolder.title.setTextColor(context.getColor(Color.grey));
            inboxViewHolder.date.setTextColor(context.getColor(Color.grey));
            inboxViewHolder.itemView.findViewById(ViewIds.icon_bg_fl).setBackground(context.getDrawable(DrawableRes.circle_grey));
        } else {
            inboxViewHolder.title.setTextColor(context.getColor(Color.messageTextColor));
            inboxViewHolder.date.setTextColor(context.getColor(Color.messageDateColor));
            inboxViewHolder.itemView.findViewById(ViewIds.icon_bg_fl).setBackground(context.getDrawable(DrawableRes.circle_green));
        }

        viewBinder.bind(inboxViewHolder.swipeLayout, currentMessage.getId().toString());
    }

    @Override
    public InboxAdapter.InboxViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.holder_inbox_message, viewGroup, false);
        return new InboxAdapter.InboxViewHolder(view);
    }

    public class InboxViewHolder extends RecyclerView.ViewHolder{
        ImageView icon;
        TextView title;
        TextView description;
        TextView date;
        SwipeRevealLayout swipeLayout;
        ImageView deleteButton;
        CardView card;

        public InboxViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(ViewIds.message_icon);
            title = itemView.findViewById(ViewIds.message_title);
            description = itemView.findViewById(ViewIds.message_description);
            date = itemView.findViewById(ViewIds.message_date);
            swipeLayout = itemView.findViewById(ViewIds.swipeRevealLayout);
            deleteButton = itemView.findViewById(ViewIds.deleteButton);

            // The message leaves the list before the listener runs, so
            // InboxFragment.onDeletedMessage already counts the smaller list; notifyItemRemoved
            // then animates the row out.
            deleteButton.setOnClickListener(new DebouncedClickListener(1000) {
                @Override
                public boolean onDebouncedClick(View v) {
                    int position = getAdapterPosition();
                    InboxMessage deleted = messages.get(position);
                    messages.remove(position);
                    messageListener.onDeletedMessage(deleted);
                    notifyItemRemoved(position);
                    return false;
                }
            });

            card = itemView.findViewById(ViewIds.card_cv);
            // The listener gets the message before its status changes; marking it read and
            // notifying the row makes onBindViewHolder redraw it in grey.
            card.setOnClickListener(new DebouncedClickListener(3000) {
                @Override
                public boolean onDebouncedClick(View view) {
                    clickListener.onMessageClicked(messages.get(getAdapterPosition()));
                    messages.get(getAdapterPosition()).setStatus("read");
                    notifyItemChanged(getAdapterPosition());

                    return false;
                }
            });
        }
    }
}
