/*
 * Writes a list of credits to a UTF-8 CSV file and reads CSV files from two outside formats into
 * the database. export puts a comment line, a header row, one row per credit and closing summary
 * lines from running sums by credit type. readCSVHeadContent returns the first lines of a file as
 * preview text. The two import methods build a cache of account names, then map each income or
 * spending row onto one reused Credit, adding the credit, its category, its goods and any missing
 * account to the database. An optional listener hears about each stored row.
 */
package org.soltador.accountrecorder.provider;

import android.content.Context;
import android.text.TextUtils;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.GoodsCategory;

public class CSVUtils {
    /**
     * Format codes for readCSVHeadContent: TYPE_SHUISHOUJI selects GB18030 with a title line
     * skipped, and any other value selects UTF-8 with nothing skipped.
     */
    public static final int TYPE_SHUISHOUJI = 0;
    public static final int TYPE_SUPERMONEY = 1;

    /**
     * Export the list datas to the csv file.
     * 
     * @param creditsList export list datas(Credit list).
     * @param versionName the app's version name (not written to the file).
     * @param csvDelimiter the delimiter of the csv.
     * @param exportString the comment written as the first line.
     * @param exportPath export the csv file's path.
     * @return true if success, false is failed.
     */
    public static  boolean export(ArrayList<Credit> creditsList, String versionName, char csvDelimiter, String exportString, String exportPath) {
        // Declared outside the try so the catch can close a writer opened before the failure.
        CsvWriter cvsWriter = null;
        try {
            cvsWriter = new CsvWriter(exportPath, csvDelimiter, Charset.forName("utf-8"));

            // exportString goes out as a comment line, ahead of the header row.
            cvsWriter.writeComment(exportString);
            
            String[] headers = newColumnHeader();
            cvsWriter.writeRecord(headers);
            
            // Running totals by credit type: 0 adds to income, 1 and 2 both add to spending, and 3
            // and 4 each have their own sum. Any other type is still written as a row but joins no
            // sum.
            double incomeSum = 0;
            double spendSum = 0;
            double borrowSum = 0;
            double repaySum = 0;
            for (Credit credit : creditsList) {
                String[] contents = newRow(credit);
                cvsWriter.writeRecord(contents);
                switch (credit.type) {
                case 0:
                    incomeSum += credit.price;
                    break;
                case 1:
                case 2: 
                    spendSum += credit.price;
                    break;
                case 3:
                    borrowSum += credit.price;
                    break;
                case 4:
                    repaySum += credit.price;
                    break;
                }
            }
            
            // Each sum is printed with two decimals; for example, income 100 and spending of 30
            // plus 20.5 print as 100.00 and 50.50.
            String statisticsStrig = String.format("收入:%.2f 支出:%.2f 借入:%.2f 借出:%.2f", incomeSum, spendSum, borrowSum, repaySum);
            cvsWriter.writeComment(statisticsStrig);
            // The net line is income minus spending only, leaving out the borrow and repay sums,
            // so the example above prints 49.50.
            cvsWriter.writeComment(String.format("收入支出合计：%.2f", incomeSum - spendSum));;

            cvsWriter.close();
            // true is returned only after close; any exception, from opening the file through
            // closing it, goes to the catch and gives false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (cvsWriter != null) cvsWriter.close();
        }

        return false;
    }

    /**
     * Eight column titles, in the same order that newRow fills its eight values.
     */
    private static String[] newColumnHeader() {
        String[] headers = {
                "序号", "类别", "金额", "物品", "物品类别", "日期",
                "地址", "备注"
        };
        return headers;
    }

    /**
     * Maps one Credit onto the eight header columns. type picks a fixed label, and any value
     * outside 0 to 4 falls to the catch-all label. The string fields are copied in as they are.
     */
    private static String[] newRow(Credit credit) {
        String[] values = new String[8];
        values[0] = String.valueOf(credit._id);
        switch (credit.type) {
            case 0:
                values[1] = "收入";
                break;
            case 1:
                values[1] = "支出";
                break;
            case 2:
                values[1] = "群体消费";
                break;
            case 3:
                values[1] = "借入／借款";
                break;
            case 4:
                values[1] = "借出／还款";
                break;
            default:
                values[1] = "其他";
        }
        // String.valueOf(double) uses Java's default form rather than two fixed decimals, e.g.
        // 12.5 stays 12.5 and 3 becomes 3.0.
        values[2] = String.valueOf(credit.price);
        values[3] = credit.goods;
        values[4] = credit.category;
        values[5] = credit.date;
        values[6] = credit.address;
        values[7] = credit.memo;
        
        return values;
    }

    /**
     * Previews the top of a file. contents[0] gets the header row and contents[1] to contents[3]
     * the next three records, each as its fields joined with a trailing space, e.g. fields a and b
     * give "a b ". Slots beyond the end of the file stay null, and an I/O failure returns null.
     */
    public static String[] readCSVHeadContent(Context context, String path, int type) {
        CsvReader csvReader = null;
        try {
            String[] contents = new String[4];
            
            StringBuilder sb = new StringBuilder();
            if(type == TYPE_SHUISHOUJI) {
                
                csvReader = new CsvReader(path, ',', Charset.forName("GB18030"));
                // In this format the first line is a title: the first readHeaders consumes it, and
                // the second makes the real column row the headers.
                csvReader.readHeaders();    //read title
                csvReader.readHeaders();    //read header
                String[] headers = csvReader.getHeaders();
                for (String title : headers) {
                    sb.append(title);
                    sb.append(' ');
                }
                
                contents[0] = sb.toString();
                
            } else {
                
                csvReader = new CsvReader(path, ',', Charset.forName("utf-8"));
                // Here no title line is skipped and the first record is taken as the header row;
                // an empty file leaves contents[0] null.
                boolean ret = csvReader.readRecord();    //read title
                sb.setLength(0);
                if (ret) {
                    String[] headers = csvReader.getValues();
                    for (String title : headers) {
                        sb.append(title);
                        sb.append(' ');
                    }
                    
                    contents[0] = sb.toString();
                }
                
            }

            // From here both formats are handled the same way, with the reader just past the
            // header row.
            boolean ret = csvReader.readRecord();
            sb.setLength(0);
            if (ret) {
                String[] values = csvReader.getValues();
                for (String title : values) {
                    sb.append(title);
                    sb.append(' ');
                }
                
                contents[1] = sb.toString();
            }

            ret = csvReader.readRecord();
            sb.setLength(0);
            if(ret){
                String[] values = csvReader.getValues();
                for (String title : values) {
                    sb.append(title);
                    sb.append(' ');
                }
                
                contents[2] = sb.toString();
            }
            
            ret = csvReader.readRecord();
            sb.setLength(0);
            if(ret){
                String[] values = csvReader.getValues();
                for (String title : values) {
                    sb.append(title);
                    sb.append(' ');
                }
                
                contents[3] = sb.toString();
            }
            
            csvReader.close();
            
            return contents;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the reader on every path, including after the explicit
            // close on success.
            if (csvReader != null) {
                csvReader.close();
            }
        }

        return null;
    }

    /**
     * Called once per stored row, after its database inserts, with the row's raw text, except for
     * the date, which is passed in its stored form.
     */
    public interface IImportListener {
        public void onImportItem(String type, String date, String category, String goods, String account, String price);
    }
    
    /**
     * Imports each income or spending row of a GB18030 file and returns how many rows were stored.
     * Any caught exception returns 0, while rows stored before it remain in the database.
     */
    public static int importFromShuiShouJiCSV(Context context, String path, IImportListener l) {
        CsvReader csvReader = null;
        try {
            int count = 0;
            DB db = DB.getInstance(context);
            
            csvReader = new CsvReader(path, ',', Charset.forName("GB18030"));
            csvReader.readHeaders();    //read title
            csvReader.readHeaders();    //read header
            /**
             * 类别,日期,二级分类,商户名称,用户,账户,币种,金额,成员,标签,备注,地址
            */
            Credit credit = new Credit();
            GoodsCategory goodsCategory = new GoodsCategory();
            // The file's date column must match this pattern, e.g. 2013-02-01 12:30:00; a mismatch
            // throws ParseException and the import returns 0.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            ArrayList<Account> allAccounts = db.query(Account.class);
            // Name-to-id cache of existing accounts, so names are matched in memory and a new
            // account is created at most once per name.
            HashMap<String, Integer> accounts = new HashMap<String, Integer>();
            for(Account a : allAccounts) {
                accounts.put(a.name, a._id);
            }
            while(csvReader.readRecord()) {
                // Indexes follow the header list above; reading index 10 means a row with fewer
                // than 11 fields throws ArrayIndexOutOfBoundsException.
                String[] values = csvReader.getValues();
                String type = values[0];
                String date = values[1];
                String category = values[2];
                String goods = values[3];
                String account = values[5];
                String price = values[7];
                String memo = values[10];
                
                // Only these two labels are imported; a row with any other type is skipped without
                // being counted or reported to the listener.
                if(type.equals("收入")) {
                    credit.type = 0;
                } else if(type.equals("支出")) {
                    credit.type = 1;
                } else {
                    continue;
                }
                
                if(accounts.containsKey(account)) {
                    credit.ac_type = accounts.get(account);
                } else {
                    // An unknown name gets an account type from a fixed list of names, with 5 for
                    // anything unlisted. It is then stored and cached, so later rows with the same
                    // name reuse its id.
                    Account newAccount = new Account();
                    newAccount.name = account;
                    if(account.equals("现金") || account.equals("其他")) {
                        newAccount.type = 0;
                    } else if(account.equals("信用卡")) {
                        newAccount.type = 2;
                    } else if(account.equals("存折") || account.equals("银行卡") ) {
                        newAccount.type = 1;
                    } else if(account.equals("支付宝") || account.equals("财付通") ) {
                        newAccount.type = 3;
                    } else if(account.equals("公交卡")) {
                        newAccount.type = 4;
                    } else {
                        newAccount.type = 5;
                    }
                    long acId = db.addEntity(newAccount);
                    credit.ac_type = (int) acId;
                    accounts.put(account, credit.ac_type);
                }
                
                credit.category = category;
                credit.goods = goods;
                // Keeps the text before the first space, e.g. 2013-02-01 12:30:00 becomes
                // 2013-02-01; a date with no space makes substring throw.
                credit.date = date.substring(0, date.indexOf(' '));
                // timestamp records when the import ran, plus the row count so that no two rows share
                // one; credit_timestamp holds the time given in the file.
                credit.timestamp = System.currentTimeMillis() + count;
                credit.credit_timestamp = df.parse(date).getTime();
                // Amounts are stored unsigned, e.g. -12.50 becomes 12.5, so only type tells income
                // from spending. A non-numeric amount throws NumberFormatException, which is an
                // IllegalArgumentException, so the import returns 0.
                credit.price = Math.abs(Double.parseDouble(price));
                credit.memo = memo;
                
                // The same Credit and GoodsCategory objects serve every row, with the fields above
                // overwritten before each insert.
                db.addCredit(credit);
                
                goodsCategory.name = category;
                goodsCategory.type = credit.type;
                // Goods are recorded only when addGoodsCategory returns an id other than -1, and only with a name.
                int categoryId = (int) db.addGoodsCategory(goodsCategory);
                if(categoryId != -1 && !TextUtils.isEmpty(goods)) {
                    db.addGoods(goods, categoryId, category);
                }
                
                ++count;
                
                if(l != null)
                    l.onImportItem(type, credit.date, category, goods, account, price);
            }
            
            csvReader.close();
            return count;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (csvReader != null) csvReader.close();
        }
        
        return 0;
    }
    
    /**
     * Follows the flow of the other importer for a UTF-8 file with no title line. It differs in
     * the columns read, the labels matched, the account naming and the date parsing. It returns
     * the stored row count, or 0 on a caught I/O error.
     */
    public static int importFromSuperMoneyCSV(Context context, String path, IImportListener l) {
        CsvReader csvReader = null;
        try {
            int count = 0;
            DB db = DB.getInstance(context);
            
            csvReader = new CsvReader(path, ',', Charset.forName("utf-8"));
            /**【SuperMoney 导出数据】
             * 日期,总流水号,金额,收入与支出,分类名称,备注,帐户名称,地址,图片名称
            */
            Credit credit = new Credit();
            GoodsCategory goodsCategory = new GoodsCategory();
            
            ArrayList<Account> allAccounts = db.query(Account.class);
            HashMap<String, Integer> accounts = new HashMap<String, Integer>();
            for(Account a : allAccounts) {
                accounts.put(a.name, a._id);
            }
            
            Calendar cal = Calendar.getInstance();
            // The header row is read as a record too; its type column matches neither label, so
            // the continue below skips it.
            while(csvReader.readRecord()) {
                String[] values = csvReader.getValues();
                // Reads columns 0 date, 2 price, 3 type, 4 (used as both category and goods), 5
                // memo, 6 account and 7 address, so a row needs at least 8 fields.
                String type = values[3];
                String date = values[0];
                String category = values[4];
                String goods = values[4];
                String account = values[6];
                String price = values[2];
                String address = values[7];
                String memo = values[5];
                if(type.equals("收入")) {
                    credit.type = 0;
                } else if(type.equals("消费")) {
                    credit.type = 1;
                } else {
                    continue;
                }
                
                if(accounts.containsKey(account)) {
                    credit.ac_type = accounts.get(account);
                } else {
                    Account newAccount = new Account();
                    newAccount.name = account;
                    // A blank account name goes to the cash account, made as type 0 when missing.
                    if(TextUtils.isEmpty(account)) {
                        newAccount.type = 0;
                        newAccount.name = "现金";
                    } else if(account.equals("现金") || account.equals("手头现金") || account.equals("快钱") ) {
                        newAccount.type = 0;
                    } else if(account.equals("信用卡")) {
                        newAccount.type = 2;
                    } else if(account.equals("存折") || account.equals("银行卡") ) {
                        newAccount.type = 1;
                    } else if(account.equals("支付宝") || account.equals("财付通") || account.equals("手机话费")) {
                        newAccount.type = 3;
                    } else if(account.equals("公交卡")) {
                        newAccount.type = 4;
                    } else {
                        newAccount.type = 5;
                    }
                     
                    // The lookup uses newAccount.name rather than account, so a blank name reuses
                    // an existing cash account. The id is then cached under the raw name, blank
                    // included.
                    long acId = accounts.containsKey(newAccount.name) ? accounts.get(newAccount.name) : db.addAccount(newAccount);
                    credit.ac_type = (int) acId;
                    accounts.put(account, credit.ac_type);
                }
                
                credit.category = category;
                credit.goods = goods;
                // An 11-character date loses its first character, leaving the 10-character
                // year-month-day form that the split below expects.
                if(date.length() == 11) {
                    date = date.substring(1);
                }
                credit.date = date;
                credit.timestamp = System.currentTimeMillis() + count;
                
                //["2013","02","01"]
                String[] timeRep = credit.date.split("-");
                int year = Integer.parseInt(timeRep[0].trim());
                int month = Integer.parseInt(timeRep[1].trim());
                int day = Integer.parseInt(timeRep[2].trim());
                // Calendar months are zero-based, so 2013-02-01 sets (2013, 1, 1). Only the date
                // fields change, so the time of day stays what Calendar.getInstance held when the
                // import began. A non-numeric part throws NumberFormatException, which propagates
                // to the caller.
                cal.set(year, month - 1, day);
                credit.credit_timestamp = cal.getTimeInMillis();
                credit.price = Math.abs(Double.parseDouble(price));
                credit.address = address;
                credit.memo = memo;
                
                db.addCredit(credit);
                
                goodsCategory.name = category;
                goodsCategory.type = credit.type;
                int categoryId = (int) db.addGoodsCategory(goodsCategory);
                if(categoryId != -1 && !TextUtils.isEmpty(goods)) {
                    db.addGoods(goods, categoryId, category);
                }
                
                ++count;
                
                if(l != null)
                    l.onImportItem(type, credit.date, category, goods, account, price);
            }
            
            csvReader.close();
            return count;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (csvReader != null) csvReader.close();
        }
        
        return 0;
        
    }
}
