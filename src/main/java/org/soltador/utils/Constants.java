/*
 * Groups the app's shared constants into three nested interfaces: Action holds action strings, Key
 * holds key names and Value holds fixed int and string values.
 */
package org.soltador.utils;

/**
 * Interface fields are implicitly public static final, and these are compile-time constants, so
 * callers inline the values and must be recompiled when one changes.
 */
public interface Constants {

    public interface Action {
        public static final String BACKGROUND_TASK = "org.soltador.accountrecorder.vip.action.backgroud_task";
        public static final String NEW_MSGS_COMES = "has_new_msgs";

    }

    /**
     * Several of these names match the parameter names the HTTP layer sends, such as uid, name,
     * nick, sex and summary.
     */
    public interface Key {
        public static final String TIME = "time";
        public static final String ALL_UNREAD_MSG_COUNT = "all_unread_msg_count";
        public static final String TYPE = "type";
        public static final String LAST_NOTIFY_OVER_BUDGET = "last_notify_over_budget";
        public static final String OVER_BUDGET_REMIND = "over_budget";
        public static final String TOTAL_BUDGET = "total_budget";
        public static final String LAST_TIME_GET_MSGCENTER_MSGS = "last_time_get_msgcenter_msgs";
        public static final String ACCOUNT = "account";
        public static final String UID = "uid";
        public static final String EMAIL = "email";
        public static final String NAME = "name";
        public static final String SUMMARY = "summary";
        public static final String NICK = "nick";
        public static final String SEX = "sex";
        public static final String HEAD = "head";
        public static final String TITLE = "title";
        public static final String TASK = "task";
        public static final String NEED_REFRESH_PLUGIN_LIST = "need_refresh_plugin_list";
    }

    public interface Value {
        public static final int TYPE_VIEW_PART = 0;
        public static final int TYPE_VIEW_ALL = 1;
        public static final String GET_PLUGIN_LIST = "get_plugin_list";
    }
}
