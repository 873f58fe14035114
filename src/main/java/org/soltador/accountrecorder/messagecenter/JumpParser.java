/*
 * Turns a link string into a JumpAction and runs it, so that one string can open a web page, an
 * in-app screen, a dialog or another installed app. parse splits the URI into scheme, action and
 * params, using different rules for each scheme. The JumpAction keeps those three parts together
 * with the Context, and doAction dispatches on the same scheme and action values, so the two
 * methods must agree on how each scheme is split. A dialog's confirm button parses and runs a
 * further link, so actions can chain.
 */
package org.soltador.accountrecorder.messagecenter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.soltador.accountrecorder.ui.WebBrowserActivity;
import org.soltador.accountrecorder.widget.AlertDialog;

public class JumpParser {
    public static final String APP_PREFIX = "app";
    public static final String WDZB_PREFIX = "wdzb";
    public static final String HTTP_PREFIX = "http";
    public static final String HTTPS_PREFIX = "https";

    public static JumpAction parse(Context context, String url) {
        // A null url becomes an empty string so Uri.parse succeeds; its scheme is then null, no
        // branch below matches, and doAction later returns false.
        Uri uri = Uri.parse(url == null ? "" : url);

        String scheme = uri.getScheme();
        String action = "";
        String params = "";

        String host = uri.getHost();

        uri.getPathSegments();
        // The decoded query is the default params; the web and dialog cases below replace it with
        // the raw tail of the link.
        params = uri.getQuery();

        if(WDZB_PREFIX.equals(scheme) && !TextUtils.isEmpty(host)) {
            action = host;
            if("web".equals(action)) {
                params = url.substring(Math.min(url.length(), (WDZB_PREFIX + "://web/").length()));
            } else if("dialog".equals(action)) {
                params = url.substring(Math.min(url.length(), (WDZB_PREFIX + "://dialog/").length()));
            }
        } else if(HTTP_PREFIX.equals(scheme) || HTTPS_PREFIX.equals(scheme)) {
            action = host + uri.getPath();
        } else if(APP_PREFIX.equals(scheme)) {
            if(!TextUtils.isEmpty(host)) {
                // For app links the host is the package name that doAction asks the PackageManager
                // to launch.
                action = host;
            } else {
                action = "";
            }
        }
        return new JumpAction(context, scheme, action, params);
    }

    public static class JumpAction {
        private Context context;
        private String scheme = "";
        private String action = "";
        private String params = "";

        public JumpAction(Context context, String scheme, String action, String params) {
            this.context = context;
            this.scheme = scheme;
            this.action = action;
            this.params = params;
        }

        private String getFullUrl() {
            if (TextUtils.isEmpty(params)) {
                return scheme + "://" + action;
            }
            return scheme + "://" + action + "?" + params;
        }

        /**
         * Reads params as key=value pairs joined by "&" into String extras, e.g. "a=1&b=&c" gives
         * a="1" and b="" and skips c because it has no "="; a repeated key keeps its last value.
         */
        private Bundle paramsToBundle() {
            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(params)) {
                String[] array = params.split("&");
                if (array != null) {
                    for (String str : array) {
                        int eqIndex = str.indexOf('=');
                        if (eqIndex != -1) {
                            try {
                                String key = str.substring(0, eqIndex);
                                String value = str.substring(eqIndex + 1);
                                bundle.putString(key, value);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return bundle;
        }

        /**
         * Returns whether a jump was dispatched; an unknown or null scheme gives false, and any
         * exception, such as a class Class.forName cannot find, is caught and also gives false.
         */
        public boolean doAction() {
            boolean hasJump = true;
            try {
                if(HTTP_PREFIX.equals(scheme) || HTTPS_PREFIX.equals(scheme)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getFullUrl()));
                    this.context.startActivity(intent);
                } else if(WDZB_PREFIX.equals(scheme)){
                    if("web".equals(action)) {
                        Intent intent = new Intent(this.context, WebBrowserActivity.class);
                        intent.putExtra("url", params);
                        context.startActivity(intent);
                    } else if("dialog".equals(action)) {
                        if(!TextUtils.isEmpty(params)) {
                            // The dollar sign is escaped because split takes a regex; fields are
                            // title$content$ok$cancel with an optional fifth jump link, and fewer
                            // than four fields throw an index error that is caught here and gives
                            // false.
                            String[] splits = params.split("\\$");
                            try {
                                String title = splits[0];
                                String content = splits[1];
                                String ok = splits[2];
                                String cancel = splits[3];
                                String url = "";
                                if(splits.length > 4) {
                                    url = splits[4];
                                }
                                showDialog(context, title, content, ok, cancel, url);
                            } catch (Exception e) {
                                e.printStackTrace();
                                hasJump = false;
                            }
                        }
                    } else {
                        // Any other wdzb host is taken as a fully qualified activity class name,
                        // as Message.createMessageFromNotification builds it, with the query
                        // passed as extras.
                        Class cls = Class.forName(action);
                        Intent intent = new Intent(context, cls);
                        intent.putExtras(paramsToBundle());
                        context.startActivity(intent);
                    }
                } else if(APP_PREFIX.equals(scheme)) {
                    PackageManager packageManager = context.getPackageManager();
                    // getLaunchIntentForPackage returns null for a package that is not installed
                    // or has no launcher entry; the exception that follows is caught below and
                    // gives false.
                    Intent intent = packageManager.getLaunchIntentForPackage(action);
                    intent.putExtras(paramsToBundle());
                    context.startActivity(intent);
                } else {
                    hasJump = false;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                return false;
            }
            return hasJump;
        }

        /**
         * Confirm parses and runs jumpUrl with the same context when one was given; the cancel
         * listener does nothing of its own.
         */
        private void showDialog(final Context context, String title, String content, String ok, String cancel, final String jumpUrl) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(content);
            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(!TextUtils.isEmpty(jumpUrl)) {
                        try {
                            JumpParser.JumpAction action = JumpParser.parse(context, jumpUrl);
                            action.doAction();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
    }
}
