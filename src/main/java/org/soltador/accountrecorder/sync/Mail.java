/*
 * Stores account-book backup data as messages in a dedicated IMAP folder and reads it back, acting
 * as one sync source. Credentials in mUserName and mPassword are loaded from or saved to DB
 * settings Base64-encoded, and setUserName derives the SMTP and IMAP host names from the part
 * after '@'. Each network method opens its own IMAP store, configures SSL through setSSLOption on
 * the JVM-wide system properties, works on the folder, closes the store, and calls closeStore in
 * finally as a backstop. An upload appends a message whose subject is the key and whose single
 * attachment holds the data, then trims the folder to MESSAGE_COUNT. A download finds the message
 * by subject and extracts its text or zipped attachment; failures are reported through mErrorCode
 * and mLastErrorMsg rather than thrown.
 */
package org.soltador.accountrecorder.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.util.BASE64DecoderStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.activation.DataHandler;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.SetupSyncActivity;
import org.soltador.oauth.OAuthInvalidTokenException;

/**
 * Maps the sync-source calls onto mail operations: putSyncData to send, getSyncData to getMessage,
 * deleteData to deleteMessage and getSyncItems to getMessages; getSyncItem, putSyncItem and
 * autoLogin always return null or false.
 */
public class Mail extends AbstractSyncSource implements IBackupHelper {
    private static final String TAG = "Mail";

	/**
	 * send and deleteMessage connect to mImapHost, while login, getMessages and getMessage rebuild
	 * "imap." plus the domain from mUserName, so a custom IMAP host set through setImapHost only
	 * affects the first two.
	 */
	private String mSmtpHost;
	private String mImapHost;

    //私有帐号信息
    private static final String MAIL_USERNAME = "mail_usr";
    /**
     * Both keys hold Base64 text written by saveSetting(false), read by getSetting(false) and
     * removed by resetSetting(false), which unBind also calls.
     */
    private static final String MAIL_PASSWORD = "mail_pwd";

    //同步帐号信息，如果同步和私有需要使用不同的帐号，请设置该属性
    private static final String MAIL_USERNAME_FORSYNC = "mail_usr_forsync";
    /**
     * Same layout as the private keys, but used only when the isSync flag is true.
     */
    private static final String MAIL_PASSWORD_FORSYNC = "mail_pwd_forsync";

	public Mail(Context context) {
		super(context);
	}
	
	@Override
	public void setUserName(String userName) {
		super.setUserName(userName);
		// Host names are re-derived on every call, so any earlier setSmtpHost or setImapHost value
		// is overwritten; custom hosts must be set after this.
		getHostFromUsername(userName);
	}
	
	private void getHostFromUsername(String username) {
		mSmtpHost = "smtp." + parseHost(username);
		mImapHost = "imap." + parseHost(username);
	}

	public void setSmtpHost(String smtpHost) {
		this.mSmtpHost = smtpHost;
	}

	public String getSmtpHost() {
		return mSmtpHost;
	}

	public void setImapHost(String pop3Host) {
		this.mImapHost = pop3Host;
	}

	public String getImapHost() {
		return mImapHost;
	}

	@Override
	public int getLastError() {
		// None of the methods here reset the code on success, so after a successful call it may
		// still hold an earlier failure's code.
		return this.mErrorCode;
	}

    public String createEmail(String username, String emailAccount) {
        String email = username;
        int pos = emailAccount.lastIndexOf('@');
        if(pos != -1) {
            email += emailAccount.substring(pos+1);
        }
        return email;
    }

    public static String parseUsername(String accountName) {
        String username = "";
        int pos = accountName.indexOf('@');
        if(pos != -1) {
            username = accountName.substring(0, pos);
        }
        return username;
    }
    /**
     * Also splits at the first '@', so "a@b@c" gives "b@c"; without '@' the result is "".
     */
    public static String parseHost(String accountName) {
        String hostname = "";
        int pos = accountName.indexOf('@');
        if(pos != -1) {
            hostname = accountName.substring(pos+1);
        }
        return hostname;
    }

    @Override
    public boolean login(ILoginListener listener) throws OAuthInvalidTokenException {
        boolean result = false;
        if(TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(mPassword)) {
            throw new OAuthInvalidTokenException("您还没有登录!");
        }
        try {
            // System.getProperties() is process-wide, so setSSLOption below changes settings that
            // every later session in the process will see.
            Properties props=System.getProperties();

            // getDefaultInstance returns the shared default session once it exists, so this
            // authenticator only matters on the first creation; the password is also passed to
            // connect explicitly.
            Session session = Session.getDefaultInstance(props, new Authenticator(){
                protected PasswordAuthentication getPasswordAuthentication(){
                    return new PasswordAuthentication(mUserName, mPassword);
                }});

            Store store = session.getStore("imap");
            String host = "imap." + parseHost(mUserName);
            setSSLOption(host, "imap", props);
            store.connect(host, parseUsername(mUserName), mPassword);
            store.close();

            result = true;
        }catch(AuthenticationFailedException e) {
            e.printStackTrace();
            this.mErrorCode = Sync.VALIDATE_ERROR;
            this.mLastErrorMsg = "用户名或者密码错误!";
        }catch(Exception e) {
            e.printStackTrace();
            this.mErrorCode = Sync.NETWORK_ERROR;
            this.mLastErrorMsg = "网络异常或者其他错误！";
        }
        notifyLoginResult(listener, result, mLastErrorMsg);
        return result;
    }

    /**
     * Every method looks up this single IMAP folder by name, so all backups live together in it.
     */
    private static String FOLDER_NAME = "我的帐本";
    /**
     * Upper bound on messages kept in the folder; send flags the surplus for deletion after each
     * append.
     */
    public final static int MESSAGE_COUNT = 30;

    /**
     * Builds a message whose subject is the key and whose one attachment is data as text/plain. It
     * stores the message with folder.appendMessages over IMAP rather than handing it to a
     * transport, so the SMTP properties set here are only written into the shared properties.
     */
    public boolean send(final String from, String to, final String subject, String data) {
        Log.d(TAG, "subject=" + subject);
        Properties props = System.getProperties();

        props.put("mail.smtp.host", mSmtpHost);
        props.put("mail.smtp.auth", "true");

        setSSLOption(mSmtpHost, "smtp", props);

        Session session = Session.getDefaultInstance(props, new javax.mail.Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(mUserName, mPassword);
            }
        });

        Store store = null;
        try {
            SMTPMessage msg = new SMTPMessage(session);
            msg.setFrom(new InternetAddress(from));

            String dataEncoded = data;

            msg.setSubject(subject);
            long time = 0;
            // The subject doubles as a timestamp; when it doesn't match this pattern, time stays 0
            // and the attachment is named "0.json".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
            try {
                time = sdf.parse(subject).getTime();
                msg.setSubject(subject);
            }catch(Exception e) {
                e.printStackTrace();
            }

            Multipart mp = new MimeMultipart("related");
            BodyPart attachBodyPart = new MimeBodyPart();
            //组合附件内容
            ByteArrayDataSource source = new ByteArrayDataSource(dataEncoded.getBytes(), "text/plain");
            //放入附件
            attachBodyPart.setDataHandler(new DataHandler(source));
            //新建附件名称
            String attachFileName = String.format("%d.json", time);
            //设置附件名称
            attachBodyPart.setFileName(attachFileName);
            // The attachment name is the parsed time in epoch milliseconds followed by ".json".
            mp.addBodyPart(attachBodyPart);
            msg.setContent(mp);
            msg.setSentDate(new Date());

            store = session.getStore("imap");
            store.connect(mImapHost, parseUsername(mUserName), mPassword);
            Folder folder = store.getFolder(FOLDER_NAME);
            if(folder == null) {
                System.err.println("Can't get record folder.");
            }
            // A missing folder is created on first upload, so later reads find it.
            if(!folder.exists()) {
                folder.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS);
            }
            Message[] msgs = new Message[1];
            msgs[0] = msg;
            folder.appendMessages(msgs);

            // appendMessages works without opening the folder, but reading and flagging messages
            // needs it open read-write.
            folder = store.getFolder(FOLDER_NAME);
            folder.open(Folder.READ_WRITE);
            Message[] messages = folder.getMessages();
            int count = messages.length;
            // Removes from the front in folder order: with 33 messages, countToRemove is 3 and
            // indices 0 to 2 are flagged. close(true) below expunges them.
            if(count > MESSAGE_COUNT) {
                //delete old message
                int countToRemove = count - MESSAGE_COUNT;
                for(int i=0; i<countToRemove; i++) {
                    Message tempMsg = messages[i];
                    Log.i(TAG, "delete msg sub=" + tempMsg.getSubject());
                    tempMsg.setFlag(Flags.Flag.DELETED, true);
                }
            }
            folder.close(true);
            store.close();
        }catch(MessagingException e) {
            e.printStackTrace();
            Exception ex = e.getNextException();
            if(ex != null) {
                ex.printStackTrace();
            }
            // A MessagingException counts as success only when the IMAP host starts with this one
            // prefix; for any other host, and for any other exception type, the method returns
            // false.
            if(!mImapHost.startsWith("imap.qq.com")) {
                return false;
            }
        }catch(Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs even after the explicit close above; closeStore only closes a store that is
            // still connected.
            closeStore(store);
        }
        return true;
    }

    /**
     * Lists one SyncItem per message, with the subject as key and the subject parsed as a date for
     * the timestamp. If the folder is missing the list is empty. On an exception mid-loop,
     * NETWORK_ERROR is set and the items gathered so far are returned.
     */
    public ArrayList<SyncItem> getMessages() {
        ArrayList<SyncItem> msgList = new ArrayList<SyncItem>();
        String imapHost = "imap." + parseHost(mUserName);
        String username = parseUsername(mUserName);

        Store store = null;
        try {
            Properties props = System.getProperties();

            setSSLOption(imapHost, "imap", props);

            // getInstance creates a new session with no authenticator; the password is supplied
            // directly to connect.
            Session session = Session.getInstance(props);
            store = session.getStore("imap");
            store.connect(imapHost, username, mPassword);

            Folder folder = store.getFolder(FOLDER_NAME);
            if(folder == null) {
                System.err.println("Can't get record folder.");
            } else if(!folder.exists()) {
                store.close();
            } else {
                folder.open(Folder.READ_WRITE);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
                Message [] messages = folder.getMessages();
                for (Message message : messages) {
                    final SyncItem item = new SyncItem();
                    item.key = message.getSubject();
                    try{
                        Date date = sdf.parse(item.key);
                        // Stored in seconds, not milliseconds; a subject that fails to parse
                        // leaves the item's default timestamp.
                        item.timestamp = date.getTime() / 1000;
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, item.key);
                    msgList.add(item);
                }

                folder.close(true);
                store.close();
            }
        }catch(Exception e) {
            e.printStackTrace();
            this.mErrorCode = Sync.NETWORK_ERROR;
        } finally {
            closeStore(store);
        }
        return msgList;
    }

    /**
     * A plain String body is returned as is. Otherwise the parts are walked in order: a nested
     * multipart returns its first inner part's content cast to String. A part with a disposition
     * or base64 stream content is read as a zip or text/plain attachment, and other attachment
     * types are skipped. Returns null when nothing matches; a failed cast throws to the caller.
     */
    private String parseFromMessage(Message message) throws IOException, MessagingException {
        String msgContent = null;
        if(message.getContent() instanceof String) {
            msgContent = (String)message.getContent();
        }else{
            Multipart multiPart = (Multipart)message.getContent();
            for(int j =0;j < multiPart.getCount();j++){
                Part part = multiPart.getBodyPart(j);
                if(part.getContent() instanceof Multipart) {
                    Multipart p = (Multipart)part.getContent();//转换
                    for(int k = 0;k < p.getCount();k++){
                        System.out.println("partContent:" + p.getBodyPart(k).getContent());//信件文本内容
                        System.out.println(
                                "partContentType:" + p.getBodyPart(k).getContentType()
                        );//信件文本格式
                        if(p.getBodyPart(k).getContentType().startsWith("text/plain"))
                            msgContent =  (String)p.getBodyPart(k).getContent();
                        else
                            msgContent = (String)p.getBodyPart(k).getContent();
                        // Only the first inner part is examined, since the loop returns on its
                        // first pass.
                        return msgContent;
                    }
                }
                String disPosition = part.getDisposition();
                if((disPosition != null)||(part.getContent() instanceof BASE64DecoderStream)){
                    // 处理附件
                    String strFileName2 = part.getFileName();//附件文件名
                    String strFileType = part.getContentType().toLowerCase();//附件类型 (IMAP 服务器常给出大写的 TEXT/PLAIN)
                    System.out.println("fileName: " + strFileName2); // 附件文件名
                    System.out.println("contentType: " + strFileType);//附件文件类型
                    InputStream in = part.getInputStream();//得到读取附件的输入流
                    if(strFileType.startsWith("application/zip")) {
                        final byte[] data = getDataFromZip(in);
                        // Bytes are decoded with the platform default charset. A zip with no
                        // entries yields null here, and new String then throws, which getMessage
                        // turns into NETWORK_ERROR.
                        msgContent = new String(data);
                        return msgContent;
                    } else if(strFileType.startsWith("text/plain")) {
                        final byte[] data = getDataFromText(in);
                        msgContent = new String(data);
                        return msgContent;
                    }
                }
            }
        }
        return msgContent;
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and closes the input stream. Calling
     * toByteArray after closing a ByteArrayOutputStream still returns its contents.
     */
    protected byte[] getDataFromText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bufs = new byte[1024];
        int read =-1;
        while((read = in.read(bufs)) >= 0) {
            out.write(bufs, 0, read);
        }
        in.close();
        out.close();
        byte [] data = out.toByteArray();
        System.out.println("dataLen=" + data.length);
        return data;
    }

    /**
     * Only the first entry is read: ZipInputStream.read returns -1 at the end of the current
     * entry, so any later entries are ignored. Returns null when the archive has no entries.
     */
    protected byte[] getDataFromZip(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipInputStream zstream = new ZipInputStream(in);
        byte[] bufs = new byte[1024];

        ZipEntry entry = zstream.getNextEntry();
        if(entry != null) {
            int read = -1;
            while ((read = zstream.read(bufs)) >= 0) {
                out.write(bufs, 0, read);
            }
            zstream.close();
            out.close();
            final byte[] data = out.toByteArray();
            System.out.println("dataLen=" + data.length);
            return data;
        }
        zstream.close();
        return null;
    }

    /**
     * A non-empty key selects the first message whose subject equals it. An empty or null key
     * selects the last message in the folder. An empty key on an empty folder falls into the
     * search loop, finds nothing and sets NO_DATA_ERROR. A missing folder returns null without
     * setting an error code.
     */
    public String getMessage(String key) {
        String msgContent = null;
        String imapHost = "imap." + parseHost(mUserName);
        Store store = null;
        try {
            Properties props = System.getProperties();

            setSSLOption(imapHost, "imap", props);

            Session session = Session.getInstance(props);
            store = session.getStore("imap");
            String username = parseUsername(mUserName);
            store.connect(imapHost, username, mPassword);

            Folder folder = store.getFolder(FOLDER_NAME);
            if(folder == null) {
                System.err.println("Can't get record folder.");
                store.close();
            } else if(!folder.exists()) {
                store.close();
            } else {
                // Read-only is enough here because nothing is flagged or changed.
                folder.open(Folder.READ_ONLY);
                Message [] messages = folder.getMessages();
                int count = messages.length;
                if(!TextUtils.isEmpty(key) || count <= 0) {
                    boolean found = false;
                    for (Message message : messages) {
                        if (message.getSubject().equals(key)) {
                            msgContent = parseFromMessage(message);
                            found = true;
                            break;
                        }
                    }
                    if(!found) {
                        this.mErrorCode = Sync.NO_DATA_ERROR;
                    }
                }else{
                    Message message = messages[count-1];
                    msgContent = parseFromMessage(message);
                }
                store.close();
            }
        }catch(Exception e) {
            e.printStackTrace();
            this.mErrorCode = Sync.NETWORK_ERROR;
        } finally {
            closeStore(store);
        }

        return msgContent;
    }

    /**
     * Flags only the first message whose subject equals key, so other messages with the same
     * subject stay. close(true) expunges the flagged one. Returns false with NO_DATA_ERROR when no
     * subject matches, and false with NETWORK_ERROR on any exception.
     */
    public boolean deleteMessage(String key) {
        boolean result = false;
        Store store = null;
        try {
            Properties props = System.getProperties();

            setSSLOption(mImapHost, "imap", props);

            Session session = Session.getInstance(props);
            store = session.getStore("imap");
            store.connect(mImapHost, parseUsername(mUserName), mPassword);

            Folder folder = store.getFolder(FOLDER_NAME);
            if(folder == null) {
                System.err.println("Can't get record folder.");
                store.close();
            } else if(!folder.exists()) {
                store.close();
            } else {
                folder.open(Folder.READ_WRITE);
                Message [] messages = folder.getMessages();
                for (Message message : messages) {
                    if (message.getSubject().equals(key)) {
                        message.setFlag(Flags.Flag.DELETED, true);
                        result = true;
                        break;
                    }
                }
                folder.close(true);
                store.close();
                if(!result) {
                    this.mErrorCode = Sync.NO_DATA_ERROR;
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            this.mErrorCode = Sync.NETWORK_ERROR;
        } finally {
            closeStore(store);
        }

        return result;
    }

    /**
     * Accepts null and already-closed stores, and only logs a failure to close, so it can run in
     * every finally block without masking the method's own result.
     */
    private static void closeStore(Store store) {
        try {
            if (store != null && store.isConnected()) {
                store.close();
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds default ports chosen by the SSL flag: 465/995/993 with SSL and 25/110/143 without.
     * setSSLOption builds a fresh instance each call and reads only its SMTP or IMAP port.
     */
    static class MailBoxSetting
    {

        private int mSMTPPort;
        private int mPOPPort;
        private int mIMAPPort;
        private boolean mIsSSL = true;
        public final int DEFAULT_SMTP_PORT = 25;
        public final int DEFAULT_POP_PORT = 110;
        public final int DEFAULT_IMAP_PORT = 143;
        public final int DEFAULT_SMTP_SSL_PORT = 465;
        public final int DEFAULT_POP_SSL_PORT = 995;
        public final int DEFAULT_IMAP_SSL_PORT = 993;

        public MailBoxSetting(boolean isSSL) {
            mIsSSL = isSSL;
            if(mIsSSL) {
                mSMTPPort = DEFAULT_SMTP_SSL_PORT;
                mPOPPort = DEFAULT_POP_SSL_PORT;
                mIMAPPort = DEFAULT_IMAP_SSL_PORT;
            }else{
                mSMTPPort = DEFAULT_SMTP_PORT;
                mPOPPort = DEFAULT_POP_PORT;
                mIMAPPort = DEFAULT_IMAP_PORT;
            }
        }

        public boolean isSSL(){
            return mIsSSL;
        }

        public void setSMTPPort(int port) {
            mSMTPPort = port;
        }

        public int getSMTPPort() {
            return mSMTPPort;
        }

        public void setPOPPort(int port) {
            mPOPPort = port;
        }

        public int getPOPPort() {
            return mPOPPort;
        }

        public void setIMAPPort(int port) {
            mIMAPPort = port;
        }

        public int getIMAPPort() {
            return mIMAPPort;
        }
    }

    /**
     * Hosts ending in one of four fixed domain suffixes get an SSL socket factory with fallback
     * disabled and the SSL port. Other hosts have those socket-factory keys removed, so an earlier
     * SSL setup in the shared properties doesn't carry over, and get the plain port. For example,
     * protocol "imap" on a listed host sets mail.imap.port to "993".
     */
    private void setSSLOption(String host, String protocol, Properties props){
        // Lower-casing lets upper-case host names still match the suffix list.
        host = host.toLowerCase();
        if(host.endsWith("163.com") || host.endsWith("126.com")
                || host.endsWith("qq.com") || host.endsWith("gmail.com")) {
            MailBoxSetting mailBoxSetting = new MailBoxSetting(true);

            props.setProperty("mail." + protocol + ".socketFactory.class","javax.net.ssl.SSLSocketFactory");
            props.setProperty("mail." + protocol + ".socketFactory.fallback","false");
            // Any protocol other than "smtp" gets the IMAP port.
            final String portStr = String.valueOf("smtp".equals(protocol) ? mailBoxSetting.getSMTPPort() : mailBoxSetting.getIMAPPort());
            props.setProperty("mail." + protocol + ".port",portStr);
            props.setProperty("mail." + protocol + ".socketFactory.port",portStr);
        }else{
            props.remove("mail." + protocol + ".socketFactory.class");
            props.remove("mail." + protocol + ".socketFactory.fallback");
            MailBoxSetting mailBoxSetting = new MailBoxSetting(false);
            final String portStr = String.valueOf("smtp".equals(protocol) ? mailBoxSetting.getSMTPPort() : mailBoxSetting.getIMAPPort());
            props.setProperty("mail." + protocol + ".port",portStr);
            props.setProperty("mail." + protocol + "socketFactory.port",portStr);
        }
    }

    @Override
    public boolean isBind() {
        // The binding flag lives in the "email_binded" setting and defaults to false; bind writes
        // "1" and unBind writes "0".
        return DB.getInstance(mContext).getBooleanSetting("email_binded", false);
    }

    @Override
    public void bind() {
        DB.getInstance(mContext).updateSetting("email_binded", "1");
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void unBind() {
        DB.getInstance(mContext).updateSetting("email_binded", "0");
        // Only the private credentials are cleared; the sync credentials stay stored.
        resetSetting(false);
    }

    @Override
    public void close() {

    }

    @Override
    public ArrayList<SyncItem> getSyncItems() {
        return getMessages();
    }

    @Override
    public SyncItem getSyncItem(String key) {
        return null;
    }

    @Override
    public boolean putSyncItem(SyncItem item) {
        return false;
    }

    @Override
    public boolean putSyncData(String fileName, String data) {
        // The file name becomes the message subject, which is the same key getSyncData and
        // deleteData later match against; the account itself is the sender.
        return send(mUserName, "", fileName, data);
    }

    @Override
    public String getSyncData(String fileName) {
        return getMessage(fileName);
    }

    @Override
    public boolean deleteData(String fileName) {
        return deleteMessage(fileName);
    }

    @Override
    public boolean autoLogin(String accesstoken) throws OAuthInvalidTokenException {
        return false;
    }

    /**
     * 获取私有帐号信息(也即同步帐号信息，如果使用的是不同的帐号，则设置参数isSync=true)
     * @param isSync	true表示获取的是同步帐号信息，false表示获取的是私有帐号信息
     */
    @Override
    public void getSetting(boolean isSync) {
        // Reverses saveSetting by Base64-decoding the stored name and password and decoding the
        // bytes with the platform default charset.
        DB db = DB.getInstance(mContext);
        if(isSync) {
            String strUserName = db.getSetting(MAIL_USERNAME_FORSYNC);
            String strPassword = db.getSetting(MAIL_PASSWORD_FORSYNC);
            byte[] bytesUsername = Base64.decode(strUserName.getBytes(), Base64.DEFAULT);
            byte[] bytesPassword = Base64.decode(strPassword.getBytes(), Base64.DEFAULT);
            mUserName = new String(bytesUsername);
            mPassword = new String(bytesPassword);
        }else{
            String strUserName = db.getSetting(MAIL_USERNAME);
            String strPassword = db.getSetting(MAIL_PASSWORD);
            byte[] bytesUsername = Base64.decode(strUserName.getBytes(), Base64.DEFAULT);
            byte[] bytesPassword = Base64.decode(strPassword.getBytes(), Base64.DEFAULT);
            mUserName = new String(bytesUsername);
            mPassword = new String(bytesPassword);
        }
        // Called so the SMTP and IMAP hosts follow the decoded account's domain.
        setUserName(mUserName);
    }

    @Override
    public void resetSetting(boolean isSync) {
        DB db = DB.getInstance(mContext);
        if(isSync) {
            db.removeSetting(MAIL_USERNAME_FORSYNC);
            db.removeSetting(MAIL_PASSWORD_FORSYNC);
        }else{
            db.removeSetting(MAIL_USERNAME);
            db.removeSetting(MAIL_PASSWORD);
        }
    }

    @Override
    public void saveSetting(boolean isSync) {
        // Base64.DEFAULT output ends with a line break, which Base64.decode in getSetting accepts.
        DB db = DB.getInstance(mContext);
        if(isSync) {
            byte[] bytesUsername = Base64.encode(mUserName.getBytes(), Base64.DEFAULT);
            byte[] bytesPassword = Base64.encode(mPassword.getBytes(), Base64.DEFAULT);

            db.updateSetting(MAIL_USERNAME_FORSYNC, new String(bytesUsername));
            db.updateSetting(MAIL_PASSWORD_FORSYNC, new String(bytesPassword));
        }else{
            byte[] bytesUsername = Base64.encode(mUserName.getBytes(), Base64.DEFAULT);
            byte[] bytesPassword = Base64.encode(mPassword.getBytes(), Base64.DEFAULT);

            db.updateSetting(MAIL_USERNAME, new String(bytesUsername));
            db.updateSetting(MAIL_PASSWORD, new String(bytesPassword));
        }
    }

    @Override
    public void showOAuthUI(Activity activity, boolean isSync, int requestCode) {
        // Opens the setup screen in auth-only mode for the email type. The "isSync" extra is fixed
        // to false whatever isSync is passed, and the result returns to the caller under
        // requestCode.
        Intent intent = new Intent(activity, SetupSyncActivity.class);
        intent.putExtra("isSync", false);
        intent.putExtra("justForAuth", true);
        intent.putExtra("type", Sync.TYPE_EMAIL);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public String getLastErrorMessage() {
        // Among the methods here, only login sets this message; the other methods set only
        // mErrorCode.
        return mLastErrorMsg;
    }

    @Override
    public int getSyncType() {
        return Sync.TYPE_EMAIL;
    }
}
