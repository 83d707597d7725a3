/*
 * Full-screen view of one inbox message, read from the parcelable extra that
 * InboxFragment.openMessage puts under INBOX_MESSAGE_EXTRA_KEY. onCreate sets the layout before
 * reading the message, then binds the back icon and the texts.
 */
package com.weldezo.flow.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.resource.LayoutIds;
import app.resource.ViewIds;

import com.weldezo.flow.base.BaseActivity;
import com.weldezo.model.InboxMessage;
import com.weldezo.utils.WifiUtils;

import java.text.ParseException;

public class ViewNotificationActivity extends BaseActivity {
    private InboxMessage message;

    /**
     * The back icon acts like the system back action.
     */
    private void onBackClicked(View view){
        onBackPressed();
    }

    private void bindClickListeners(){
        ImageView backButton = findViewById(ViewIds.backIv);
        backButton.setOnClickListener(v -> onBackClicked(v));
    }

    private void bindMessage(){
        TextView titleTv = findViewById(ViewIds.titleTv);
        TextView dateTv = findViewById(ViewIds.dateTv);
        TextView messageContentTv = findViewById(ViewIds.messageContentTv);

        // With no message in the intent, the views keep their layout text.
        if(message != null){
            titleTv.setText(message.getTitle());

            // An unparseable date shows the raw string, as in the inbox list.
            try {
                dateTv.setText(WifiUtils.formatMessageDate(message.getDate()));
            } catch (ParseException e) {
                e.printStackTrace();
                dateTv.setText(message.getDate());
            }

            messageContentTv.setText(message.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_view_notification);

        Intent startIntent = getIntent();
        message = startIntent.getParcelableExtra("INBOX_MESSAGE_EXTRA_KEY");

        bindClickListeners();
        bindMessage();
    }

}
