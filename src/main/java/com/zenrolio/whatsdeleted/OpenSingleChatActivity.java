package com.zenrolio.whatsdeleted;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zenrolio.whatsdeleted.adapter.MessageAdapter;
import com.zenrolio.whatsdeleted.chat.DeletedChatDatabase;

/**
 * One chat's kept messages, newest first. Started from the chats tab or, with "Check_Back", from
 * the deleted-message notification in a task of its own.
 */
public class OpenSingleChatActivity extends AppCompatActivity {
    /**
     * Filled by MessageAdapter with the date of a row.
     */
    public static TextView dateView;
    boolean checkBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_single_chat);
        String title = getIntent().getStringExtra("title");
        checkBack = getIntent().getBooleanExtra("Check_Back", false);
        dateView = findViewById(R.id.date_view);
        ((TextView) findViewById(R.id.chat_title)).setText(title);
        // user_icon is a file path or a drawable id; Glide takes either.
        Glide.with(this).load(getIntent().getExtras().get("user_icon")).into((ImageView) findViewById(R.id.chat_avatar));
        ListView messageList = findViewById(R.id.message_list);
        messageList.setAdapter(new MessageAdapter(this, R.layout.row_message,
                new DeletedChatDatabase(this).getDeletedMessages(title)));
    }

    @Override
    public void onBackPressed() {
        // From the notification no screen lies below this one.
        if (checkBack) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.onBackPressed();
    }
}
