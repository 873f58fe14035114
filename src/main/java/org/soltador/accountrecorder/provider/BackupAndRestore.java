/*
 * Exports the app's records (credits, goods, goods categories, addresses, group credits,
 * borrow/return items, templates, accounts, members and budgets) as one JSON text and imports that
 * text back into the DB. Backups are files named by the current millisecond time, kept either
 * under a shared-storage folder or in the app's private files folder, and removeFirstBackup parses
 * those names back into numbers to delete the oldest ones beyond a kept count. restore reads a
 * file and hands its text to restoreData, which can also be called directly with isSync set and
 * replays every section inside one database transaction. Credits are inserted first so that their
 * new ids can be written into the group-credit and borrow/return rows that pointed at the old ids.
 * Goods and budgets are mapped by category name onto the ids the categories receive on insert.
 */
package org.soltador.accountrecorder.provider;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.soltador.accountrecorder.Config;
import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.data.Address;
import org.soltador.accountrecorder.data.BorrowReturn;
import org.soltador.accountrecorder.data.Budget;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.Goods;
import org.soltador.accountrecorder.data.GoodsCategory;
import org.soltador.accountrecorder.data.GroupCredit;
import org.soltador.accountrecorder.data.Member;
import org.soltador.accountrecorder.data.Template;
import org.soltador.utils.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no state beyond the path constants, so each call
 * works directly on the DB passed in.
 */
public class BackupAndRestore {
    /**
     * Root folder on shared external storage; the backup folder below and the sync folder both sit
     * inside it.
     */
    public static final String BACKUP_RESTORE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AccountRecorder";
    /**
     * Ends with a slash, so callers append a bare file name such as "<millis>.json" with no
     * separator.
     */
    public static final String BACKUP_RESTORE_DIR2 = BACKUP_RESTORE_DIR + "/backups/";
    public final static String SYNC_RECORD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AccountRecorder/sync";

    /**
     * Creates the folder and any missing parents before listing, so a first run gets an empty
     * array. File.listFiles still returns null if the path is not a directory or cannot be read,
     * which callers must check.
     */
    public static File[] listBackups(String backupDir) {
        File file = new File(backupDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        File files[] = file.listFiles();
        return files;
    }

    /**
     * Each call writes a new file rather than overwriting one, because the name is the current
     * time in milliseconds; removeFirstBackup relies on these names being plain numbers to order
     * backups by age.
     */
    public static boolean backup_v2(DB database) {
        File file = new File(BACKUP_RESTORE_DIR2);
        if (!file.exists()) {
            file.mkdirs();
        }
        long currentTimestamp = System.currentTimeMillis();
        String path = BACKUP_RESTORE_DIR2 + String.valueOf(currentTimestamp) + ".json";
        return backup(database, path);
    }

    /**
     * Writes into the app's private files folder instead of shared storage and returns the full
     * path for the caller to use, or null when writing failed; the name follows the same
     * millisecond pattern as regular backups.
     */
    public static String backupToTemp(DB database) {
        File file = database.getContext().getFilesDir();
        long currentTimestamp = System.currentTimeMillis();
        String path = file.getAbsolutePath() + "/" + String.valueOf(currentTimestamp) + ".json";
        boolean success = backup(database, path);
        if (!success)
            return null;
        return path;
    }

    /**
     * Prunes the backup folder down to a kept count and returns that count, or -1 when pruning is
     * turned off or the folder can't be listed.
     */
    public static int removeFirstBackup(DB database) {
        // The user setting overrides the resource default only when it is non-empty and parses as
        // an int; a bad value is logged and the default stays.
        String keepStr = database.getSetting("only_save_backups");
        int keepCount = (database.getContext().getResources().getInteger(R.integer.max_backup));
        if (!TextUtils.isEmpty(keepStr)) {
            try {
                keepCount = Integer.parseInt(keepStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // -1 means keep every backup, so nothing is listed or deleted.
        if (keepCount == -1) {
            return keepCount;
        }
        File files[] = listBackups(BACKUP_RESTORE_DIR2);
        if (files == null) {
            return -1;
        }
        long names[] = null;
        int keepFiles = keepCount;
        // Nothing to delete when the folder holds no more files than allowed; the file count is
        // returned as is.
        if (files.length <= keepCount) {
            keepFiles = files.length;
            return keepFiles;
        }
        if (files.length > 0)
            names = new long[files.length];
        // Turns each "<millis>.json" name back into its number; entries whose name doesn't end in
        // ".json" or doesn't parse keep the array's default 0.
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (name.endsWith(".json")) {
                String intStr = name.substring(0, name.length() - 5);
                try {
                    long fileLong = Long.parseLong(intStr);
                    names[i] = fileLong;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Sorting ascending puts the oldest first, so deleting the first length minus keep entries
        // removes exactly the surplus. Example: 7 backups with a keep count of 5 gives need_delete
        // = 2, so the two smallest timestamps are deleted and 5 is returned.
        if (names != null && names.length > keepFiles) {
            Arrays.sort(names);
            // oldest backups come first after sorting by timestamp
            int need_delete = names.length - keepFiles;
            for (int i = 0; i < need_delete; i++) {
                Log.v("BackupAndRestore", "delete " + names[i] + ".json");
                // The path is rebuilt from the parsed number rather than taken from the File, so
                // it matches the name pattern backup_v2 writes.
                File oldBackupFile = new File(BACKUP_RESTORE_DIR2 + String.valueOf(names[i] + ".json"));
                oldBackupFile.delete();
            }
            return keepFiles;
        }
        return files.length - 1;
    }

    /**
     * Builds the whole text before opening the file, so a null from getBackupData leaves no file
     * behind; returns true only after the writer closed without an exception.
     */
    public static boolean backup(DB database, String backupFile) {
        boolean success = false;
        try {
            File file = new File(backupFile);
            String text = getBackupData(database);
            if (text == null)
                return false;
            // FileWriter truncates an existing file at this path and uses the platform default
            // charset.
            FileWriter writer = new FileWriter(file);
            writer.write(text);
            writer.close();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Returns false without touching the database when the file doesn't exist.
     */
    public static boolean restore(DB database, String backupFile) {
        boolean success = false;
        if (FileUtils.isExist(backupFile)) {
            try {
                File file = new File(backupFile);
                FileReader reader = new FileReader(file);
                StringBuilder builder = new StringBuilder();
                char buffer[] = new char[1024];
                // Reads in 1024-char chunks until read returns -1, appending only the c chars
                // actually read so a final partial chunk adds no stale characters.
                while (true) {
                    int c = reader.read(buffer);
                    if (c < 0) {
                        break;
                    }
                    builder.append(buffer, 0, c);
                }
                reader.close();
                String text = builder.toString();
                // isSync is false, so restoreData clears goods categories and goods before
                // importing them.
                success = restoreData(database, text, false);
                // Runs once restoreData returns, whether it reported success or not; it is skipped
                // only if something above threw.
                database.setDataChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /** Null when any part fails, so that no partial backup is written or uploaded. */
    public static String getBackupData(DB database) {
        // Each section is stored under its own key as an array; accumulate on a key not yet
        // present stores the array itself rather than wrapping it.
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        ArrayList<Credit> credits = database.query(Credit.class);
        try {
            for (int i = 0; i < credits.size(); i++) {
                Credit credit = credits.get(i);
                // The stored timestamp is read before either rewrite below, so the five-zero check
                // tests the original value even when the type 3/4 branch already replaced it.
                long ts = credit.credit_timestamp;
                // For credit types 3 and 4 the timestamp is rebuilt from the "year-month-day" date
                // string. Calendar months count from 0, so a month field of 3 becomes 2, and the
                // time of day stays whatever Calendar.getInstance held. Only the in-memory object
                // is changed here.
                if (credit.type == 3 || credit.type == 4) {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        String date[] = credit.date.split("-");
                        int year = Integer.parseInt(date[0]);
                        int month = Integer.parseInt(date[1]) - 1;
                        int day = Integer.parseInt(date[2]);
                        calendar.set(year, month, day);
                        credit.credit_timestamp = calendar.getTimeInMillis();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Any credit whose stored millisecond value ends in five zeros, such as
                // 1234500000, gets the same rebuild from its date, whatever its type.
                if (String.valueOf(ts).endsWith("00000")) {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        String date[] = credit.date.split("-");
                        int year = Integer.parseInt(date[0]);
                        int month = Integer.parseInt(date[1]) - 1;
                        int day = Integer.parseInt(date[2]);
                        calendar.set(year, month, day);
                        credit.credit_timestamp = calendar.getTimeInMillis();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                JSONObject object = credit.toJsonObject();
                // Putting at index i keeps the JSON order identical to the query order.
                jsonArray.put(i, object);
            }
            jsonObject.accumulate("credits", jsonArray);

            ArrayList<Goods> goodsArray = database.query(Goods.class);
            JSONArray goodsJsonArray = new JSONArray();
            for (int i = 0; i < goodsArray.size(); i++) {
                Goods goods = goodsArray.get(i);
                JSONObject object = goods.toJsonObject();
                goodsJsonArray.put(i, object);
            }
            jsonObject.accumulate("goods", goodsJsonArray);

            ArrayList<GoodsCategory> goodsCategoryArray = database.getAllGoodsCategories();
            JSONArray goodsCategoryJsonArray = new JSONArray();
            for (int i = 0; i < goodsCategoryArray.size(); i++) {
                GoodsCategory category = goodsCategoryArray.get(i);
                JSONObject object = category.toJsonObject();
                goodsCategoryJsonArray.put(i, object);
            }
            jsonObject.accumulate("goodsCategory", goodsCategoryJsonArray);

            // Only the name, latitude and longitude of each address are written, under the keys
            // restoreData reads back.
            JSONArray addressjsonJsonArray = new JSONArray();
            ArrayList<Address> addressArray = database.query(Address.class);
            for (int i = 0; i < addressArray.size(); i++) {
                JSONObject addressJsonObject = new JSONObject();
                addressJsonObject.accumulate("name", addressArray.get(i).address);
                addressJsonObject.accumulate("latitude", addressArray.get(i).latitude);
                addressJsonObject.accumulate("longitude", addressArray.get(i).longitude);
                addressjsonJsonArray.put(i, addressJsonObject);
            }
            jsonObject.accumulate("address", addressjsonJsonArray);

            JSONArray groupCreditJsonArray = new JSONArray();
            ArrayList<GroupCredit> groupCredits = database.query(GroupCredit.class);
            for (int i = 0; i < groupCredits.size(); i++) {
                GroupCredit groupCredit = groupCredits.get(i);
                JSONObject groupCreditJsonObject = groupCredit.toJsonObject();
                groupCreditJsonArray.put(i, groupCreditJsonObject);
            }
            jsonObject.accumulate("GroupCredit", groupCreditJsonArray);

            JSONArray borrowReturnJsonArray = new JSONArray();
            ArrayList<BorrowReturn> borrowReturnArray = database.query(BorrowReturn.class);
            for (int i = 0; i < borrowReturnArray.size(); i++) {
                BorrowReturn br = borrowReturnArray.get(i);
                JSONObject brObject = br.toJsonObject();
                borrowReturnJsonArray.put(i, brObject);
            }

            jsonObject.accumulate("BorrowReturn", borrowReturnJsonArray);

            //saving template
            JSONArray jsonTemplateArray = new JSONArray();
            ArrayList<Template> templates = database.query(Template.class);
            for (int i = 0; i < templates.size(); i++) {
                Template template = templates.get(i);
                JSONObject templateObject = template.toJsonObject();
                jsonTemplateArray.put(i, templateObject);
            }
            jsonObject.accumulate("templates", jsonTemplateArray);

            //save account
            JSONArray jsonAccountArray = new JSONArray();
            ArrayList<Account> accounts = database.query(Account.class);
            for (int i = 0; i < accounts.size(); i++) {
                Account account = accounts.get(i);
                JSONObject accountObject = account.toJsonObject();
                jsonAccountArray.put(i, accountObject);
            }
            jsonObject.accumulate("accounts", jsonAccountArray);

            JSONArray jsonMemberArray = new JSONArray();
            ArrayList<Member> allMembers = database.query(Member.class);
            for (int i = 0; i < allMembers.size(); i++) {
                Member member = allMembers.get(i);
                JSONObject memberObject = member.toJsonObject();
                jsonMemberArray.put(i, memberObject);
            }
            jsonObject.accumulate("members", jsonMemberArray);

            JSONArray jsonBudgetArray = new JSONArray();
            ArrayList<Budget> allBudgets = database.query(Budget.class);
            for (int i = 0; i < allBudgets.size(); i++) {
                Budget budget = allBudgets.get(i);
                JSONObject memberObject = budget.toJsonObject();
                jsonBudgetArray.put(i, memberObject);
            }
            jsonObject.accumulate("budgets", jsonBudgetArray);
        } catch (Exception e) {
            // Any failure in any section discards the partly built object; outside debug mode the
            // exception is also passed to Utility.log.
            e.printStackTrace();
            Config config = Config.getIntance(database.getContext());
            boolean debug = config.isDebug();
            if (!debug)
                Utility.log(database.getContext(), e);
            return null;
        }
        return jsonObject.toString();
    }

    /**
     * Imports backup JSON inside one transaction and returns true only if every section went in;
     * any exception rolls the whole import back. With isSync false, existing goods categories and
     * goods are replaced; with isSync true they are added alongside the existing ones.
     */
    public static boolean restoreData(DB database, String text, boolean isSync) {
        boolean success = false;
        database.beginTransaction();
        try {
            JSONObject jsonObject = new JSONObject(text);
            // Group-credit and borrow/return rows are loaded before any credit, because each can
            // only be inserted once its credit has been added and the new id is known.
            ArrayList<GroupCredit> groupCredits = new ArrayList<GroupCredit>();
            if (jsonObject.has("GroupCredit")) {
                JSONArray jsonArray = jsonObject.getJSONArray("GroupCredit");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject groupCreditJsonObject = jsonArray.getJSONObject(i);
                    GroupCredit groupCredit = GroupCredit.createFromJson(GroupCredit.class, groupCreditJsonObject);
                    groupCredits.add(groupCredit);
                }
            }
            ArrayList<BorrowReturn> borrowReturnItems = new ArrayList<BorrowReturn>();
            if (jsonObject.has("BorrowReturn")) {
                JSONArray jsonBorrowReturnItemArray = jsonObject.getJSONArray("BorrowReturn");
                for (int i = 0; i < jsonBorrowReturnItemArray.length(); i++) {
                    JSONObject brItemObject = jsonBorrowReturnItemArray.getJSONObject(i);
                    BorrowReturn br = BorrowReturn.createFromJson(BorrowReturn.class, brItemObject);
                    borrowReturnItems.add(br);
                }
            }
            // Unlike the other sections, "credits" is required: getJSONArray throws when it is
            // absent and the whole import is rolled back.
            JSONArray jsonArray = jsonObject.getJSONArray("credits");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject creditJsonObject = jsonArray.getJSONObject(i);
                Credit credit = Credit.createFromJson(Credit.class, creditJsonObject);
                // Backups without credit_timestamp get one from the date; Date takes years since
                // 1900 and zero-based months, giving local midnight of that day.
                if (!creditJsonObject.has("credit_timestamp")) {
                    String[] dataStr = credit.date.split("-");
                    int year = Integer.parseInt(dataStr[0]);
                    int month = Integer.parseInt(dataStr[1]);
                    int day = Integer.parseInt(dataStr[2]);
                    credit.credit_timestamp = new Date(year - 1900, month - 1, day).getTime();
                }
                // newId is the id the insert returns; the loops below compare stored rows against
                // credit._id and then write newId into them.
                long newId = database.addCredit(credit);
                // group credit
                if (credit.type == 2) {
                    ArrayList<Integer> alreadyInsert = new ArrayList<Integer>();
                    for (int j = 0; j < groupCredits.size(); j++) {
                        GroupCredit groupCredit = groupCredits.get(j);
                        // Every group-credit row whose credit_id equals this credit's _id is
                        // repointed at the new id and inserted, so one credit can own several
                        // rows.
                        if (groupCredit.credit_id == credit._id) {
                            groupCredit.credit_id = (int) newId;
                            database.addGroupCredit(groupCredit);
                            alreadyInsert.add(j);
                        }
                    }

                    // Matched rows are removed so later credits can't pick them up again. Removal
                    // runs from the highest index down: with matches at 1 and 3, removing 1 first
                    // would shift the other to index 2. intValue() selects remove(int index)
                    // rather than remove(Object).
                    for (int k = alreadyInsert.size() - 1; k >= 0; k--) {
                        groupCredits.remove(alreadyInsert.get(k).intValue());
                    }

                    alreadyInsert.clear();
                } else if (credit.type == 3 || credit.type == 4) {
                    // borrow or return

                    ArrayList<Integer> alreadyInsert = new ArrayList<>();
                    for (int j = 0; j < borrowReturnItems.size(); j++) {
                        BorrowReturn item = borrowReturnItems.get(j);
                        // An item with timestamp 0 is first matched by credit id; otherwise,
                        // including a timestamp-0 item whose id doesn't match, it is matched when
                        // its timestamp equals the credit's timestamp field.
                        if (item.timestamp == 0 && item.credit_id == credit._id) {
                            item.credit_id = (int) newId;
                            database.addBorrowReturn(item);
                            alreadyInsert.add(j);
                        } else if (item.timestamp == credit.timestamp) {
                            item.credit_id = (int) newId;
                            database.addBorrowReturn(item);
                            alreadyInsert.add(j);
                        }
                    }

                    for (int k = alreadyInsert.size() - 1; k >= 0; k--) {
                        borrowReturnItems.remove(alreadyInsert.get(k).intValue());
                    }

                    alreadyInsert.clear();
                }
            }

            // A template's credit_timestamp is taken from the JSON when present, otherwise derived
            // from its date the same way as for credits.
            if (jsonObject.has("templates")) {
                JSONArray templateArray = jsonObject.getJSONArray("templates");
                for (int i = 0; i < templateArray.length(); i++) {
                    JSONObject templateJsonObject = templateArray.getJSONObject(i);
                    Template template = Template.createFromJson(Template.class, templateJsonObject);
                    if (templateJsonObject.has("credit_timestamp")) {
                        template.credit_timestamp = templateJsonObject.getLong("credit_timestamp");
                    } else {
                        String[] dataStr = template.date.split("-");
                        int year = Integer.parseInt(dataStr[0]);
                        int month = Integer.parseInt(dataStr[1]);
                        int day = Integer.parseInt(dataStr[2]);
                        template.credit_timestamp = new Date(year - 1900, month - 1, day).getTime();
                    }
                    database.addTemplate(template);
                }
            }

            // A plain restore deletes all goods categories first; a sync starts from the existing
            // name-to-id map so categories already on the device still resolve.
            if (!isSync)
                database.removeAllGoodsCategory();
            HashMap<String, Integer> tempCategoryIds = new HashMap<String, Integer>();

            if (isSync)
                tempCategoryIds = database.getGoodsCategoryIds();
            if (jsonObject.has("goodsCategory")) {
                JSONArray goodsCategoryArray = jsonObject.getJSONArray("goodsCategory");
                for (int i = 0; i < goodsCategoryArray.length(); i++) {
                    JSONObject goodsCategoryJsonObject = goodsCategoryArray.getJSONObject(i);
                    GoodsCategory goodsCategory = new GoodsCategory();
                    String name = goodsCategoryJsonObject.getString("name");
                    goodsCategory.name = name;
                    if (goodsCategoryJsonObject.has("type")) {
                        goodsCategory.type = goodsCategoryJsonObject.getInt("type");
                    }
                    if (goodsCategoryJsonObject.has("frequency")) {
                        goodsCategory.frequency = goodsCategoryJsonObject.getInt("frequency");
                    }
                    // Each imported category is inserted and its name mapped to the id just
                    // assigned, replacing any earlier id for that name; goods and budgets below
                    // are resolved through this map.
                    long id = database.addGoodsCategory(goodsCategory);
                    tempCategoryIds.put(name, (int) id);
                }
            }

            // Goods are replaced on a plain restore and added on a sync.
            if (!isSync)
                database.removeAllGoods();
            if (jsonObject.has("goods")) {
                JSONArray goodsArray = jsonObject.getJSONArray("goods");
                for (int i = 0; i < goodsArray.length(); i++) {
                    JSONObject goodsJsonObject = goodsArray.getJSONObject(i);
                    Goods goods = Goods.createFromJson(Goods.class, goodsJsonObject);
                    String name = goods.name;
                    int category = goods.category;
                    String categoryName = goods.category_name;
                    int frequency = goods.frequency;
                    // The stored category id is swapped for the id now mapped to the same category
                    // name; when no category has that name the stored id is kept.
                    if (tempCategoryIds.containsKey(categoryName)) {
                        category = tempCategoryIds.get(categoryName);
                    }
                    database.addGoods(name, category, categoryName, frequency);
                }
            }

            if (jsonObject.has("address")) {
                JSONArray addressArray = jsonObject.getJSONArray("address");
                for (int i = 0; i < addressArray.length(); i++) {
                    JSONObject goodsJsonObject = addressArray.getJSONObject(i);
                    String name = goodsJsonObject.getString("name");
                    // Missing coordinates default to 0.
                    long latitude = 0;
                    long longitude = 0;
                    if (goodsJsonObject.has("latitude"))
                        latitude = goodsJsonObject.getLong("latitude");
                    if (goodsJsonObject.has("longitude"))
                        longitude = goodsJsonObject.getLong("longitude");
                    database.addAddress(name, latitude, longitude);
                }
            }

            if (jsonObject.has("accounts")) {
                JSONArray accountArray = jsonObject.getJSONArray("accounts");
                for (int i = 0; i < accountArray.length(); i++) {
                    JSONObject accountJsonObject = accountArray.getJSONObject(i);
                    Account account = Account.createFromJson(Account.class, accountJsonObject);
                    database.addAccount(account);
                }
            }

            if (jsonObject.has("members")) {
                JSONArray memberArray = jsonObject.getJSONArray("members");
                for (int i = 0; i < memberArray.length(); i++) {
                    JSONObject memeberJsonObject = memberArray.getJSONObject(i);
                    Member member = Member.createFromJson(Member.class, memeberJsonObject);
                    // Members that isExistMemeber reports as present are skipped, so repeated
                    // restores or syncs don't add them again.
                    if (!database.isExistMemeber(member))
                        database.addEntity(member);
                }
            }

            if (jsonObject.has("budgets")) {
                JSONArray budgetArray = jsonObject.getJSONArray("budgets");
                for (int i = 0; i < budgetArray.length(); i++) {
                    JSONObject budgetJsonObject = budgetArray.getJSONObject(i);
                    Budget budget = Budget.createFromJson(Budget.class, budgetJsonObject);
                    // Budgets are remapped to the new category id by name, then added only if no
                    // budget row exists yet for that category id.
                    if (tempCategoryIds.containsKey(budget.category_name)) {
                        int cid = tempCategoryIds.get(budget.category_name);
                        budget.category = cid;
                    }
                    if (!database.has(Budget.class, "category=?", new String[]{String.valueOf(budget.category)}))
                        database.addEntity(budget);
                }
            }

            tempCategoryIds.clear();


            // Commits only after every section above succeeded.
            database.endTransaction(true);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            boolean debug = Config.getIntance(database.getContext()).isDebug();
            if (!debug)
                Utility.log(database.getContext(), e);
            // Rolls back every insert and delete made since beginTransaction.
            database.endTransaction(false);
        }
        return success;
    }

    /**
     * Returns true when the backup folder already exists, otherwise whether creating it succeeded.
     */
    public static boolean checkBackupDir() {
        if (!FileUtils.isExist(BACKUP_RESTORE_DIR2)) {
            return FileUtils.createDir(BACKUP_RESTORE_DIR2);
        }
        return true;
    }
}
