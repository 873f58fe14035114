package org.soltador.accountrecorder.messagecenter;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.widget.TabFragment;
import org.soltador.utils.Feedback;

public abstract class BaseMessageFragment extends TabFragment {
    protected Handler mHandler = new Handler();

    public BaseMessageFragment(Activity context) {
        super(context);
    }

    @Override
    public void onLoadData() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 更新 EmptyView
                ListView list = (ListView) findViewById(R.id.list);
                MessageCenterActivity.MessageAdapter listAdapter = (MessageCenterActivity.MessageAdapter) list.getAdapter();
                if(listAdapter != null && listAdapter instanceof MessageCenterActivity.MessageAdapter) {
                    View v = findViewById(R.id.emptyText);
                    if(((MessageCenterActivity.MessageAdapter) listAdapter).getCount() > 0) {
                        v.setVisibility(View.GONE);
                    } else {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 200);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.message_news_layout, null);
        ListView list = (ListView) v.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageCenterActivity.MessageAdapter adapter = (MessageCenterActivity.MessageAdapter) parent.getAdapter();
                Message msg = adapter.getItem(position);
                // 1.动作
                JumpParser.JumpAction jumpAction = JumpParser.parse(parent.getContext(), msg.url);
                boolean success = jumpAction.doAction();
                if(!success) {
                    // 跳到默认消息
                    JumpParser.JumpAction defaultAction = JumpParser.parse(parent.getContext(), msg.defaultUrl);
                    defaultAction.doAction();
                }

                Feedback.feedbackOnItemClick(getActivity(), "消息中心");

                // 2.处理数据
                MessageCenterActivity.MessageAdapter listAdapter = (MessageCenterActivity.MessageAdapter) parent.getAdapter();

                // 修改数据，变更为已读
                DB db = DB.getInstance(getActivity());
                msg.read = 1;
                db.update(Message.class, msg._id, msg);

                updateList();

                // 3.统计
                int msgUnReadCount = db.getAllItemCount(Message.class, "read=0");
                Utility.saveToSharedPrefrence(getActivity(), "all_unread_msg_count", msgUnReadCount);

            }
        });
        getActivity().registerForContextMenu(list);

        DB db = DB.getInstance(getActivity());
        Cursor cursor = getQueryCursor(db);
        MessageCenterActivity.MessageAdapter adapter = new MessageCenterActivity.MessageAdapter(getActivity(), cursor);

        list.setAdapter(adapter);
        mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 更新 EmptyView
                        ListView list = (ListView) findViewById(R.id.list);
                        MessageCenterActivity.MessageAdapter listAdapter = (MessageCenterActivity.MessageAdapter) list.getAdapter();
                        if(listAdapter != null && listAdapter instanceof MessageCenterActivity.MessageAdapter) {
                            View v = findViewById(R.id.emptyText);
                            if(((MessageCenterActivity.MessageAdapter) listAdapter).getCount() > 0) {
                                v.setVisibility(View.GONE);
                            } else {
                                v.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }, 200);

        return v;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ListView list = (ListView) findViewById(R.id.list);
        MessageCenterActivity.MessageAdapter adapter = (MessageCenterActivity.MessageAdapter) list.getAdapter();
        Message message = adapter.getItem(info.position);
        DB db = DB.getInstance(getActivity());
        db.delete(Message.class, message._id);
        updateList();
        Utility.saveToSharedPrefrence(getActivity(), "all_unread_msg_count", db.getAllItemCount(Message.class, "read=0"));
        return true;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    abstract protected Cursor getQueryCursor(DB db);

    private void updateList() {
        DB db = DB.getInstance(getActivity());
        ListView list = (ListView) findViewById(R.id.list);
        MessageCenterActivity.MessageAdapter adapter = (MessageCenterActivity.MessageAdapter) list.getAdapter();

        Cursor cursor = getQueryCursor(db);
        if(adapter == null) {
            adapter = new MessageCenterActivity.MessageAdapter(getActivity(), cursor);
            list.setAdapter(adapter);
        }
        Cursor oldCursor = adapter.getCursor();
        if(oldCursor != null) {
            oldCursor.close();
        }
        adapter.changeCursor(cursor);
        adapter.notifyDataSetChanged();
    }

    public void removeAll() {
        DB db = DB.getInstance(getActivity());
        ListView list = (ListView) findViewById(R.id.list);
        MessageCenterActivity.MessageAdapter listAdapter = (MessageCenterActivity.MessageAdapter) list.getAdapter();
        if(listAdapter != null && listAdapter instanceof MessageCenterActivity.MessageAdapter) {
            View v = findViewById(R.id.emptyText);
            if(((MessageCenterActivity.MessageAdapter) listAdapter).getCount() > 0) {
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
            }
        }
        MessageCenterActivity.MessageAdapter adapter = (MessageCenterActivity.MessageAdapter) list.getAdapter();
        int count = adapter.getCount();
        int unread = 0;
        for(int i = 0; i < count; i ++) {
            Message m = adapter.getItem(i);
            if(m.read == 0) unread++;
            db.delete(Message.class, m._id);
        }
        int all = Utility.getSharedPrefrenceIntValue(getActivity(), "all_unread_msg_count", 0);
        if(all > 0) {
            Utility.saveToSharedPrefrence(getActivity(), "all_unread_msg_count", all - unread);
        }
        updateList();
    }
}
