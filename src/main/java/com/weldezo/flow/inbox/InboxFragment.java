/*
 * Shows the inbox as a paged list with pull-to-refresh, while fetching is done through
 * InboxCallbacks. Each reload clears the adapter, sets page to 1 and requests it; the endless
 * scroll listener requests the next page while loading is false and lastPage unset. Results arrive
 * through loadDataToInbox or loadFailed, which both clear loading. When built with a message id,
 * the matching message is opened the first time a loaded batch contains it.
 */
package com.weldezo.flow.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.resource.Color;
import app.resource.LayoutIds;
import app.resource.ViewIds;

import com.weldezo.flow.base.BaseFragment;
import com.weldezo.model.InboxMessage;
import com.weldezo.model.RxEvent;
import com.weldezo.utils.EndlessScrollListener;
import com.weldezo.utils.RxBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class InboxFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, InboxAdapter.MessageDeleteListener, InboxAdapter.MessageClickListener {

    RecyclerView recyclerView;
    TextView emptyText;
    InboxAdapter adapter;
    SwipeRefreshLayout refreshLayout;

    /**
     * Shared by the scroll listener, the reload paths and loadDataToInbox.
     */
    private int page = 1;
    private boolean loading = false;
    private boolean lastPage = false;
    /**
     * Id of the message last opened for initialMessageId; -1 means none has been opened yet.
     */
    private Integer lastNotifiedId = -1;

    /**
     * The same list object the adapter reads and edits.
     */
    ArrayList<InboxMessage> messages = new ArrayList<>();

    // dependencies
    InboxCallbacks callbacks;
    private CompositeDisposable subscriptions = new CompositeDisposable();

    private final String initialMessageId;

    public interface InboxCallbacks{
        public void onInboxDataRequest(int page);
        public void onInboxMessageRemoved(InboxMessage removedMessage);
        public void onInboxItemRead(InboxMessage messageRead);
    }

    public InboxFragment(){
        this(null);
    }

    public InboxFragment(String messageId){
        initialMessageId = messageId;
    }

    /**
     * A ShowNotification event restarts the list from page 1, like pull-to-refresh.
     */
    private void onShowNotification(RxEvent.ShowNotification sn) throws Exception {
        adapter.clearAll();
        page = 1;
        callbacks.onInboxDataRequest(page);
    }

    private void subscribeToNotifications(){
        // Handled on the main thread because the handler touches the adapter.
        subscriptions.add(RxBus.INSTANCE.listen(RxEvent.ShowNotification.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sn -> onShowNotification(sn))
        );
    }

    private void setupRecyclerView(View rootView){
        adapter = new InboxAdapter(messages, getContext(), this, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView = rootView.findViewById(ViewIds.inbox_recycler);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public boolean isLastPage() {
                return lastPage;
            }

            @Override
            public boolean isLoading() {
                return loading;
            }

            @Override
            protected void loadMoreItems() {
                // Set before requesting so further scroll events do not ask again until
                // loadDataToInbox or loadFailed clears it.
                loading = true;
                page++;
                callbacks.onInboxDataRequest(page);
            }
        });
    }

    private void setupSwipeRefresh(View rootView){
        refreshLayout = rootView.findViewById(ViewIds.swipe_container);
        refreshLayout.setOnRefreshListener(this);

        refreshLayout.setColorSchemeResources(
                Color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_inbox, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupRecyclerView(view);
        setupSwipeRefresh(view);

        emptyText = view.findViewById(ViewIds.empty_screen_tv);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribed here and cleared in onPause, so events are handled only while resumed;
        // callbacks must already be set through setCallbacks, since it is called directly.
        subscribeToNotifications();

        adapter.clearAll();
        page = 1;
        callbacks.onInboxDataRequest(page);
    }

    @Override
    public void onPause() {
        subscriptions.clear();
        super.onPause();
    }

    @Override
    public void onRefresh() {
        adapter.clearAll();
        page = 1;
        callbacks.onInboxDataRequest(page);
    }

    public void setCallbacks(InboxCallbacks callbacks){
        this.callbacks = callbacks;
    }

    public void loadDataToInbox(ArrayList<InboxMessage> messages){
        loading = false;
        // A batch under 10 items marks the last page. Example: a batch of 7 sets lastPage and
        // scrolling stops requesting; a batch of exactly 10 keeps paging until a later, shorter
        // batch.
        lastPage = (messages.size() < 10);

        // Results arriving before the view exists update only the flags, not the list.
        if(adapter != null) {
            adapter.addAll(messages);
            refreshLayout.setRefreshing(false);

            if (adapter.getItemCount() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }

        // Example: built with id "42", the batch holding message 42 opens it and records 42; the
        // page-1 reload in onResume after returning from the viewer finds 42 again, but
        // lastNotifiedId matches, so it is not reopened. A non-numeric id throws for each message
        // checked, showing one toast each.
        if(initialMessageId != null){
            for (InboxMessage m: messages) {
                try {
                    if(m.getId().equals(Integer.valueOf(initialMessageId)) && !lastNotifiedId.equals(m.getId())){
                        lastNotifiedId = m.getId();

                        openMessage(m);

                        callbacks.onInboxItemRead(m);
                        return;
                    }

                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), "Ungültige Nachricht", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void openMessage(InboxMessage m) {
        Intent viewMessage = new Intent(getContext(), ViewNotificationActivity.class);
        viewMessage.putExtra("INBOX_MESSAGE_EXTRA_KEY", m);
        startActivity(viewMessage);
    }

    /**
     * Clears loading and the refresh spinner so scrolling or pulling can request again.
     */
    public void loadFailed(){
        loading = false;
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onDeletedMessage(InboxMessage deletedMessage) {
        callbacks.onInboxMessageRemoved(deletedMessage);
        // The empty text only appears when no further page can be loaded; with pages left, an
        // empty list keeps it hidden.
        if(lastPage && adapter.getItemCount() == 0){
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMessageClicked(InboxMessage message) {
        openMessage(message);
        callbacks.onInboxItemRead(message);
    }
}
