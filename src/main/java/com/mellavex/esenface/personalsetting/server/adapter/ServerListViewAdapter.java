/*
 * Adapter that turns a caller-owned list of Server objects into rows, then appends one extra row
 * at the end for adding a server. Each server row shows its name (or its URL when the name is
 * empty) and address, and marks the default server with a hook icon. The edit icon opens
 * AddServerActivity in edit mode with the server's fields and finishes the hosting activity. The
 * delete icon refuses the default server; otherwise, after confirmation, it deletes the record,
 * refills the same list through ServerDao and signals the handler.
 */
package com.mellavex.esenface.personalsetting.server.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavex.esenface.R;
import com.mellavex.esenface.log.LogUtil;
import com.mellavex.esenface.personalsetting.server.activity.AddServerActivity;
import com.mellavex.esenface.personalsetting.server.bean.Server;
import com.mellavex.esenface.personalsetting.server.dao.ServerDao;
import com.mellavex.esenface.util.constants.Constants;
import com.mellavex.esenface.util.util.NoDoubleClickListener;
import com.mellavex.esenface.util.util.Util;

import java.util.List;

public class ServerListViewAdapter extends BaseAdapter
{
    /**
     * Holds Server instances; deletion refills this same list object, so the caller's reference
     * sees the new contents.
     */
    private List<Object> list;

    private Context context;

    private LayoutInflater layoutInflater;

    /**
     * Receives a fixed message code after a deletion so its owner can react to the refilled list.
     */
    private Handler handler;

    public ServerListViewAdapter(Context context, List<Object> list, Handler handler)
    {
        this.list = list;

        this.context = context;

        this.handler = handler;

        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        // The extra slot is the add-server row; with an empty list the count is 1 and only that
        // row appears.
        return list.size() + 1;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the raw element, so positions up to list.size() - 1 map to servers; the trailing
        // add row has no element here.
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = null;
        if(layoutInflater != null)
        {
            // A new row is inflated on every call and convertView is not reused, so each row gets
            // its own views and listeners.
            view = layoutInflater.inflate(R.layout.page_servermanage_item, null);

            ImageView defaulticon = (ImageView)view.findViewById(R.id.default_icon);// 是否默认
            ImageView servericon = (ImageView)view.findViewById(R.id.server_icon);// 服务器图标
            TextView servername = (TextView)view.findViewById(R.id.server_name);// 服务器名称
            TextView serveraddr = (TextView)view.findViewById(R.id.server_addr);// 服务器地址
            ImageView serveredit = (ImageView)view.findViewById(R.id.edit_icon);// 编辑
            ImageView serverdelete = (ImageView)view.findViewById(R.id.server_setting);// 删除

            // The index one past the last server is the add row, e.g. with 3 servers it is
            // position 3.
            if(position == list.size())
            {
                RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.rl_page_servermanage_item);
                servericon.setImageResource(R.drawable.icon_addserver);
                servername.setText("添加服务器");
                servername.setGravity(Gravity.CENTER_VERTICAL);
                serveraddr.setVisibility(View.GONE);
                rl.setPadding(0, 10, 0, 10);
                // Index 3 is removed twice because the first removal shifts the next child into
                // index 3, so two consecutive children of the row layout are dropped.
                rl.removeViewAt(3);
                rl.removeViewAt(3);
            }
            else
            {
                final Server server = (Server)list.get(position);
                String serverName = server.getServerName();
                // Falls back to the URL so the title line is never blank when a name was not
                // saved.
                if(Util.isNullOrEmpty(serverName))
                {
                    serverName = server.getServerUrl();
                }
                servername.setText(serverName);// 服务器名称
                serveraddr.setText(server.getServerUrl());// 服务器地址
                // Bottom padding scales with the list height, e.g. a parent 800 px tall gives 8
                // px.
                serveraddr.setPadding(0, 0, 0, (int)(parent.getHeight() * 0.01));
                servericon.setImageResource(R.drawable.icon_serversettings_max);// 服务器图标
                // The null check comes first because equals is called on the login flag itself.
                if(server.getIslogin() != null && server.getIslogin().equals(Constants.isDefaltServer))
                {
                    defaulticon.setImageResource(R.drawable.icon_hook);// 是否默认
                }

                serveredit.setOnClickListener(new NoDoubleClickListener()
                {

                    @Override
                    public void onNoDoubleClick(View v)
                    {
                        Intent intent = new Intent(context, AddServerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("server_name", server.getServerName());
                        bundle.putString("user_pwd", server.getUserPw());
                        bundle.putString("server_addr", server.getServerUrl());
                        bundle.putString("user_id", server.getUserId());
                        bundle.putString("id", server.getId());
                        bundle.putString("actionflag", "editserver");
                        intent.putExtras(bundle);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // The cast on the next line requires the adapter to be built with an
                        // Activity context.
                        context.startActivity(intent);
                        ((Activity)context).finish();
                        LogUtil.addLogItemToMap(LogUtil.ES_SM_UP, "修改服务器");

                    }
                });

                serverdelete.setOnClickListener(new NoDoubleClickListener()
                {

                    @Override
                    public void onNoDoubleClick(View v)
                    {
                        /**
                         * 删除服务器的作用为： 1）list中移除相应的服务器 2）数据库中移除相应的服务器
                         */
                        if(server.getIslogin() != null && server.getIslogin().equals(Constants.isDefaltServer))
                        {
                            Util.showToast(context, "您正在用此服务器登录，请先退出。");
                        }
                        else
                        {
                            // Deletion runs only when the dialog's confirm button invokes this
                            // listener.
                            DialogInterface.OnClickListener deleteoklistener = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    ServerDao dao = new ServerDao();
                                    dao.deleteServerById(server.getId());
                                    // Reloads the remaining servers into the adapter's own list
                                    // rather than building a new one.
                                    dao.getServerListFromTA(list);
                                    handler.sendEmptyMessage(139810);
                                    LogUtil.addLogItemToMap(LogUtil.ES_SM_DEL, "删除服务器");
                                    LogUtil.addLogItemToTable(LogUtil.ES_SM_DEL, false);
                                }
                            };
                            Util.showAlertDialog(context, "", "确定删除此服务器吗？", deleteoklistener);
                        }
                    }
                });
            }
        }
        return view;
    }

}
