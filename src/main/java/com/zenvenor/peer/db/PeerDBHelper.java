/*
 * Caches app data in a local SQLite database with three tables: a city list, a single user
 * profile, and a list of safe-user records. Building the helper opens a writable database, so the
 * platform creates the tables on first use, or drops and recreates them when the stored version
 * differs from DATABASE_VERSION. Most read and write methods open a handle, do their work, and
 * close it before returning, keeping the handle in the shared db and cursor fields. insertUserInfo
 * replaces the profile row and then the safe-user rows carried by the same profile, while the
 * update methods rewrite single columns of that row. Errors are mostly printed and swallowed, so
 * callers get empty lists, null objects or false instead of exceptions.
 */
package com.zenvenor.peer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.zenvenor.peer.bean.City;
import com.zenvenor.peer.bean.SafeUser;
import com.zenvenor.peer.bean.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 数据库管理类
 */
public class PeerDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "PeerDBHelper";
    /**
     * Each city row keeps its name, code and coordinates as text; the six-digit code pattern is
     * what the province and city queries below filter on.
     */
    private static final String CREATE_TABLE_PROVINCE = "create table province("
            + "_id integer primary key autoincrement,"
            + "cityName text,"
            + "cityCode text,"
            + "cityLat text,"
            + "cityLon text)";
    /**
     * Holds the cached user profile; every column is text, so booleans are stored as 1 or 0 and
     * numbers as their string form, then converted back by the Cursor getters in selectUserInfo.
     */
    private static final String CREATE_TABLE_USER_INFO = "create table userInfo("
            + "_id integer primary key autoincrement,"
            + "id text,"
            + "balance text,"
            + "carNo text,"
            + "createDate text,"
            + "idNo text,"
            + "isOnline text,"
            + "lastLoginTime text,"
            + "lat text,"
            + "lng text,"
            + "level text,"
            + "modifyDate text,"
            + "moving text,"
            + "name text,"
            + "status text,"
            + "onlineTime text,"
            + "type text,"
            + "bankpsd text,"
            + "role text,"
            + "tripId text,"
            + "sex text,"
            + "age text,"
            + "remark text,"
            + "carType text,"
            + "carColor text,"
            + "license text,"
            + "trajectoryOn text,"
            + "status2 text,"
            + "status3 text,"
            + "travelTime text,"
            + "ndoShow text,"
            + "isSign text,"
            + "uniqueCode text,"
            + "bsgiaddr text,"
            + "lotteryCount text,"
            + "payWay text,"
            + "worth text,"
            + "refund text,"
            + "username text)";

    /**
     * Set only by Init, and only on its first call; getInstance and getNewInstance do not read it.
     */
    private static PeerDBHelper instance = null;
    /**
     * Shared by selectProvince, selectCity and the two safe-user queries, each of which closes it
     * in its finally block.
     */
    private Cursor cursor;
    /**
     * Reused by most methods: each reassigns it from getWritableDatabase or getReadableDatabase
     * and closes it before returning, so between calls it normally refers to a closed database.
     */
    private SQLiteDatabase db;
    /**
     * Raising this number makes onUpgrade drop and recreate all three tables on the next open,
     * discarding any cached data.
     */
    public static final int DATABASE_VERSION = 14;

    public static final String DATABASE_NAME = "PeerDb";
    /**
     * Safe-user rows; enabled holds 1 or 0, which selectEnableSafeUser filters on.
     */
    private static final String CREATE_TABLE_SAFE_USER = "create table safeUser("
            + "_id integer primary key autoincrement,"
            + "safeId text,"
            + "userId text,"
            + "enabled text," + "tab text," +
            "phone text)";

    public PeerDBHelper(Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the static helper only when none exists, so repeated calls keep the helper built
     * from the first Context.
     */
    public static void Init(Context context) {
        if (null == instance) {
            instance = new PeerDBHelper(context);
        }
    }

    /**
     * Builds a fresh helper on every call, and each one opens a writable database in its
     * constructor.
     */
    public static PeerDBHelper getInstance(Context context) {
        return new PeerDBHelper(context);
    }

    public static PeerDBHelper getNewInstance(Context context) {
        return new PeerDBHelper(context);
    }

    /**
     * Opening the database here makes the platform run onCreate on first use, or onUpgrade on a
     * version change, before any query; a failure is printed, db stays null, and later methods
     * reopen on demand.
     */
    public PeerDBHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The table name is bound as a parameter against sqlite_master, so it is matched literally;
     * any exception, including a failure to open, yields false, and the database is closed before
     * returning.
     */
    public boolean isTableExists(String table) {
        boolean exists = false;
        Cursor c;
        try {
            db = this.getReadableDatabase();
            String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
            c = db.rawQuery(sql, new String[]{table});
            if (c != null) {
                if (c.getCount() > 0) {
                    exists = true;
                } else {
                    exists = false;
                }
                c.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        } catch (Exception e) {
        }
        return exists;
    }

    /**
     * Returns true when the table holds at least one row and false when it is empty. The table
     * name is concatenated into the SQL and there is no catch, so a missing table lets
     * SQLiteException reach the caller.
     */
    public boolean isTableNull(String table) {
        boolean isExist = false;
        db = this.getReadableDatabase();
        Cursor c;
        String sql = "select * from " + table;
        c = db.rawQuery(sql, null);
        isExist = c.getCount() > 0;
        c.close();
        if (db != null && db.isOpen()) {
            db.close();
        }
        return isExist;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_PROVINCE);
        db.execSQL(CREATE_TABLE_USER_INFO);
        db.execSQL(CREATE_TABLE_SAFE_USER);
    }

    /**
     * Maps a City onto the province columns; whatever types the getters return are stored under
     * the columns' text affinity.
     */
    private ContentValues getProvinceValues(City province) {
        ContentValues values = new ContentValues();
        values.put("cityName", province.getCity());
        values.put("cityCode", province.getCityCode());
        values.put("cityLat", province.getLat());
        values.put("cityLon", province.getLon());
        return values;
    }

    /**
     * 批量存储数据库
     * 城市表
     */
    public boolean insertProvince(ArrayList<City> provinces) {
        // All inserts share one transaction and are committed together. SQLiteDatabase.insert
        // reports a failed row by returning -1 rather than throwing, so such rows are skipped and
        // true is still returned; a null list throws at size() and returns false once finally has
        // closed the database.
        SQLiteDatabase dbs = this.getWritableDatabase();
        try {
            dbs.beginTransaction();
            for (int i = 0; i < provinces.size(); i++) {
                ContentValues values = getProvinceValues(provinces.get(i));
                dbs.insert("province", null, values);
            }
            dbs.setTransactionSuccessful();
            dbs.endTransaction();
        } catch (Exception e) {
            return false;
        } finally {
            dbs.close();
        }

        return true;
    }

    /**
     * 获取省级数据
     */
    public ArrayList<City> selectProvince() {
        ArrayList<City> cityNameList = new ArrayList<>();
        try {
            db = getReadableDatabase();
            // Province rows are those whose code ends in four zeros, e.g. 330000 matches while
            // 330100 and 330102 do not.
            String sql = "select * from province where cityCode like '%0000'";
            cursor = db.rawQuery(sql, null);
            // An empty result skips the loop and returns an empty list; an exception returns
            // whatever was collected before it.
            if (0 < cursor.getCount()) {
                while (cursor.moveToNext()) {
                    City city = new City();
                    city.setCity(cursor.getString(cursor.getColumnIndex("cityName")));
                    // The text code is read back as a long, so City always holds it as a number.
                    city.setCityCode(cursor.getLong(cursor.getColumnIndex("cityCode")));
                    city.setLat(cursor.getDouble(cursor.getColumnIndex("cityLat")));
                    city.setLon(cursor.getDouble(cursor.getColumnIndex("cityLon")));
                    cityNameList.add(city);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return cityNameList;
    }

    public String createdTime() {
        // The pattern gives a four-digit year, a two-digit month and day with Chinese date
        // characters, three spaces, then 24-hour time. A new formatter per call avoids sharing
        // SimpleDateFormat state, and the default time zone and locale apply.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        return sdf.format(date);
    }

    /**
     * 获取二级城市
     */
    public ArrayList<City> selectCity(String cityCode) {
        ArrayList<City> cityNameList = new ArrayList<>();
        try {
            db = getReadableDatabase();
            String sql = "select * from province where cityCode like ?";
            // The caller passes the province prefix: for example, 33 gives the pattern 33%00,
            // which matches 330000 and 330100 but not 330102, so SQL returns only the province row
            // and its second-level rows.
            cursor = db.rawQuery(sql, new String[]{cityCode + "%00"});
            if (0 < cursor.getCount()) {
                while (cursor.moveToNext()) {
                    City city = new City();
                    city.setCity(cursor.getString(cursor.getColumnIndex("cityName")));
                    city.setCityCode(cursor.getLong(cursor.getColumnIndex("cityCode")));
                    city.setLat(cursor.getDouble(cursor.getColumnIndex("cityLat")));
                    city.setLon(cursor.getDouble(cursor.getColumnIndex("cityLon")));
                    // The numeric code is turned back into a string so its digits can be compared
                    // and sliced.
                    String citycode = city.getCityCode() + "";
                    // 直辖市保留自身记录，其他省份跳过省级记录
                    if (!citycode.equals("110000") && !citycode.equals("310000") && !citycode.equals("500000") && !citycode.equals("120000")) {
                        // Takes the four digits after the prefix: 330100 gives 0100 and is kept,
                        // while 330000 gives 0000 and is dropped. A code shorter than six digits
                        // would throw here, and the catch returns the rows added so far.
                        String areaPart = citycode.substring(2, 6);
                        if (!areaPart.equals("0000")) {
                            cityNameList.add(city);
                        }
                    } else {
                        cityNameList.add(city);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return cityNameList;
    }

    /**
     * Replaces the cached profile: the table is emptied first, so after this call userInfo holds
     * at most one row. tripId, status2, status3 and travelTime are not written here and stay null
     * until their own update methods run.
     */
    public void insertUserInfo(UserInfo user) {
        try {
            // delectTable opens and closes its own handle, which is why a new one is taken on the
            // next line.
            delectTable("userInfo");
            db = getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("id", user.getId());
            values.put("balance", user.getBalance());
            values.put("carNo", user.getCarNo());
            values.put("createDate", user.getCreateDate());
            values.put("idNo", user.getIdNo());
            // Booleans go in as 1 or 0, and selectUserInfo treats 0 as false and any other number
            // as true.
            if (user.isOnline()) {
                values.put("isOnline", 1);
            } else {
                values.put("isOnline", 0);
            }
            values.put("lastLoginTime", user.getLastLoginTime());
            values.put("lat", user.getLat());
            values.put("lng", user.getLng());
            values.put("level", user.getLevel());
            values.put("modifyDate", user.getModifyDate());
            if (user.isMoving()) {
                values.put("moving", 1);
            } else {
                values.put("moving", 0);
            }
            if (user.isSign()) {
                values.put("isSign", 1);
            } else {
                values.put("isSign", 0);
            }
            if (user.isNdoShow()) {
                values.put("ndoShow", 1);
            } else {
                values.put("ndoShow", 0);
            }
            values.put("status", user.getStatus());
            values.put("name", user.getName());
            values.put("onlineTime", user.getOnlineTime());
            values.put("type", user.getType());
            values.put("username", user.getUsername());
            values.put("bankpsd", user.getBankpsd());
            values.put("role", user.getRole());
            values.put("sex", user.getSex());
            values.put("age", user.getAge());
            values.put("remark", user.getRemark());
            values.put("carType", user.getCarType());
            values.put("carColor", user.getCarColor());
            values.put("license", user.getLicense());
            values.put("trajectoryOn", user.getTrajectoryOn());
            values.put("uniqueCode", user.getUniqueCode());
            values.put("bsgiaddr", user.getBsgiaddr());
            values.put("lotteryCount", user.getLotteryCount());
            values.put("payWay", user.getPayWay());
            values.put("worth", user.getWorth());
            values.put("refund", user.getRefund());
            db.insert("userInfo", null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
            // The safe-user list travels inside the profile; insertSafeUser clears and rewrites
            // its table with its own handle, after this profile row has been committed.
            if (user.getResult() != null) {
                insertSafeUser(user.getResult());
            }
        } catch (Exception e) {
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Returns null when userInfo does not exist, and also when it exists but is empty. With
     * several rows, each one overwrites user, so the last row wins. Text columns are converted by
     * the Cursor getters: a stored balance of 12.5 comes back through getDouble as 12.5.
     */
    public UserInfo selectUserInfo() {
        Cursor c = null;
        UserInfo user = null;
        try {
            // isTableExists closes the database it used, so a new handle is opened after it.
            if (isTableExists("userInfo")) {
                db = getReadableDatabase();
                String sql = "select * from userInfo";
                c = db.rawQuery(sql, null);
                if (0 < c.getCount()) {
                    while (c.moveToNext()) {
                        user = new UserInfo();
                        user.setId(c.getInt(c.getColumnIndex("id")));
                        user.setCarNo(c.getString(c.getColumnIndex("carNo")));
                        user.setCreateDate(c.getLong(c.getColumnIndex("createDate")));
                        user.setIdNo(c.getString(c.getColumnIndex("idNo")));
                        user.setBalance(c.getDouble(c.getColumnIndex("balance")));
                        user.setUsername(c.getString(c.getColumnIndex("username")));
                        if (c.getInt(c.getColumnIndex("isOnline")) == 0) {
                            user.setOnline(false);
                        } else {
                            user.setOnline(true);
                        }
                        user.setLastLoginTime(c.getLong(c.getColumnIndex("lastLoginTime")));
                        user.setLat(c.getDouble(c.getColumnIndex("lat")));
                        user.setLng(c.getDouble(c.getColumnIndex("lng")));
                        user.setLevel(c.getInt(c.getColumnIndex("level")));
                        user.setModifyDate(c.getLong(c.getColumnIndex("modifyDate")));
                        if (c.getInt(c.getColumnIndex("moving")) == 0) {
                            user.setMoving(false);
                        } else {
                            user.setMoving(true);
                        }
                        if (c.getInt(c.getColumnIndex("ndoShow")) == 0) {
                            user.setNdoShow(false);
                        } else {
                            user.setNdoShow(true);
                        }
                        if (c.getInt(c.getColumnIndex("isSign")) == 0) {
                            user.setSign(false);
                        } else {
                            user.setSign(true);
                        }
                        user.setName(c.getString(c.getColumnIndex("name")));
                        user.setOnlineTime(c.getInt(c.getColumnIndex("onlineTime")));
                        user.setType(c.getString(c.getColumnIndex("type")));
                        user.setStatus(c.getInt(c.getColumnIndex("status")));
                        user.setBankpsd(c.getString(c.getColumnIndex("bankpsd")));
                        user.setRole(c.getInt(c.getColumnIndex("role")));
                        user.setTripId(c.getInt(c.getColumnIndex("tripId")));
                        user.setSex(c.getString(c.getColumnIndex("sex")));
                        user.setAge(c.getString(c.getColumnIndex("age")));
                        user.setRemark(c.getString(c.getColumnIndex("remark")));
                        user.setCarType(c.getString(c.getColumnIndex("carType")));
                        user.setCarColor(c.getString(c.getColumnIndex("carColor")));
                        user.setLicense(c.getString(c.getColumnIndex("license")));
                        user.setTrajectoryOn(c.getString(c.getColumnIndex("trajectoryOn")));
                        user.setStatus2(c.getInt(c.getColumnIndex("status2")));
                        user.setStatus3(c.getInt(c.getColumnIndex("status3")));
                        user.setTravelTime(c.getLong(c.getColumnIndex("travelTime")));
                        user.setUniqueCode(c.getString(c.getColumnIndex("uniqueCode")));
                        user.setBsgiaddr(c.getString(c.getColumnIndex("bsgiaddr")));
                        user.setLotteryCount(c.getInt(c.getColumnIndex("lotteryCount")));
                        user.setPayWay(c.getInt(c.getColumnIndex("payWay")));
                        user.setWorth(c.getInt(c.getColumnIndex("worth")));
                        user.setRefund(c.getInt(c.getColumnIndex("refund")));
                    }
                }
                c.close();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        Log.d(TAG, "selectUserMessage");
        return user;
    }
    /**
     * Sets bankpsd on every userInfo row, which is the one cached profile; the value is bound as a
     * parameter. The statement text is assigned only for a non-empty value, and any exception from
     * execSQL is printed and swallowed.
     */
    public void updateBankpsd(String bankpsd){
        try {

            db = this.getWritableDatabase();
            String sql = null;
            if (!TextUtils.isEmpty(bankpsd)) {
                sql = "UPDATE userInfo SET bankpsd=?";
            }
            db.execSQL(sql, new Object[]{bankpsd});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }
    public void updateLotteryCount(int lotteryCount) {
        try {
            db = this.getWritableDatabase();
            // The int is concatenated into a quoted literal, e.g. 3 gives SET lotteryCount='3',
            // which is stored as text and read back with getInt; with no WHERE clause every row
            // changes.
            String sql = "UPDATE userInfo SET lotteryCount='" + lotteryCount + "'";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void updateTrajectoryOn(int trajectoryOn) {
        try {
            db = this.getWritableDatabase();
            // The number is written as quoted text, e.g. 1 becomes '1', and selectUserInfo reads
            // this column with getString, so it returns the string 1.
            String sql = "UPDATE userInfo SET trajectoryOn='" + trajectoryOn + "'";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }
    /**
     * Same pattern as updateBankpsd: the type is bound as a parameter, and the statement is only
     * built for a non-empty value.
     */
    public void updateType(String type) {
        try {
            db = this.getWritableDatabase();
            String sql = null;
            if (!TextUtils.isEmpty(type)) {
                sql = "UPDATE userInfo SET type=?";
            }
            db.execSQL(sql, new Object[]{type});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void updateTravelTime(long travelTime) {
        try {
            db = this.getWritableDatabase();
            // The long is written as quoted text and read back by selectUserInfo with getLong.
            String sql = "UPDATE userInfo SET travelTime='" + travelTime + "'";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }
    /**
     * insertUserInfo never writes tripId, so this method is what gives the column a value.
     */
    public void updateTripId(int tripId) {
        try {
            db = this.getWritableDatabase();
            String sql = "UPDATE userInfo SET tripId = '" + tripId + "'";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void updateMoney(double money) {
        try {
            db = this.getWritableDatabase();
            // The double is concatenated using Java's default formatting, e.g. 12.5 gives
            // balance='12.5'; values of ten million or more use exponent form, such as 1.0E7, and
            // are stored as that text.
            String sql = "UPDATE userInfo SET balance='" + money + "'";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * 更新姓名、身份证号和车牌号
     */
    public void updateUserInfo(String name, String idNo, String carNo) {
        try {
            db = this.getWritableDatabase();
            // All three columns are bound in one statement, so a null argument sets its column to
            // NULL rather than leaving it unchanged.
            String sql = "UPDATE userInfo SET name=?" +
                    " , idNo=? , carNo=?";
            db.execSQL(sql, new Object[]{name, idNo, carNo});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * 修改个人信息接口
     */
    public void updateUserInfo(String name, String sex, String age, String idNo, String remark, String carNo,
                               String carType, String carColor, String license) {
        try {
            db = this.getWritableDatabase();
            // Nine bound values, in the order of the SET list; each null argument clears its
            // column.
            String sql = "UPDATE userInfo SET name=?" +
                    " , sex=? , age=? , idNo=? , remark=?" +
                    " , carNo=? , carType=? , carColor=? , license=?";
            db.execSQL(sql, new Object[]{name, sex, age, idNo, remark, carNo, carType, carColor, license});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void updateBalance(double balance) {
        try {
            db = this.getWritableDatabase();
            // Writes balance as quoted text, the same way updateMoney does.
            String sql = "UPDATE userInfo SET balance='" + balance + "'";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void updateNickName(String name) {
        try {
            db = this.getWritableDatabase();
            String sql = null;
            // Writes the name column; as with updateType, only a non-empty name builds the
            // statement.
            if (!TextUtils.isEmpty(name)) {
                sql = "UPDATE userInfo SET name=?";
            }
            db.execSQL(sql, new Object[]{name});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void updateMobile(String mobile) {
        try {
            db = this.getWritableDatabase();
            String sql = null;
            if (!TextUtils.isEmpty(mobile)) {
                // The mobile number goes into the username column, which selectUserInfo returns
                // through setUsername.
                sql = "UPDATE userInfo SET username=?";
            }
            db.execSQL(sql, new Object[]{mobile});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void updateCardId(String cardId) {
        try {
            db = this.getWritableDatabase();
            String sql = null;
            // Writes idNo, the same column that both updateUserInfo overloads set.
            if (!TextUtils.isEmpty(cardId)) {
                sql = "UPDATE userInfo SET idNo=?";
            }
            db.execSQL(sql, new Object[]{cardId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void updateEmail(String email) {
        try {
            db = this.getWritableDatabase();
            String sql = null;
            if (!TextUtils.isEmpty(email)) {
                sql = "UPDATE userInfo SET email=?";
            }
            db.execSQL(sql, new Object[]{email});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void updateAddress(String address) {
        try {
            db = this.getWritableDatabase();
            String sql = null;
            if (!TextUtils.isEmpty(address)) {
                sql = "UPDATE userInfo SET address=?";
            }
            db.execSQL(sql, new Object[]{address});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }


    public void updateSex(String sex) {
        try {
            db = this.getWritableDatabase();
            // There is no empty check here, so an empty or null sex is written as given.
            String sql = "UPDATE userInfo SET sex=?";
            db.execSQL(sql, new Object[]{sex});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void updatePoint(int point) {
        try {
            db = this.getWritableDatabase();
            String sql = "UPDATE userInfo SET point='" + point + "'";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void updateHeadImg(String headImg) {
        try {
            db = this.getWritableDatabase();
            String sql = "UPDATE userInfo SET pic=?";
            db.execSQL(sql, new Object[]{headImg});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void delectTable(String tableName) {
        // Removes every row by passing a null where clause, but keeps the table. The local
        // variable shadows the db field, and errors are not caught here, so they reach the caller.
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete(tableName, null, null);
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    public void updateStatus(int status) {
        try {
            db = this.getWritableDatabase();
            // Written as quoted text and read back by selectUserInfo with getInt.
            String sql = "UPDATE userInfo SET status='" + status + "'";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void updateStatus2(int status) {
        try {
            db = this.getWritableDatabase();
            // status2 is never set by insertUserInfo, so this method is what gives it a value.
            String sql = "UPDATE userInfo SET status2='" + status + "'";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void updateStatus3(int status) {
        try {
            db = this.getWritableDatabase();
            // Like status2, status3 gets its value only through this method.
            String sql = "UPDATE userInfo SET status3='" + status + "'";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Booleans are stored as 1 or 0, matching the enabled = 1 filter in selectEnableSafeUser.
     */
    private ContentValues getSafeUserValues(SafeUser safeUser) {
        ContentValues values = new ContentValues();
        values.put("safeId", safeUser.getSafeId());
        values.put("userId", safeUser.getUserId());
        if (safeUser.isEnabled()) {
            values.put("enabled", 1);
        } else {
            values.put("enabled", 0);
        }
        values.put("phone", safeUser.getPhone());
        values.put("tab", safeUser.getTab());
        return values;
    }

    /**
     * Replaces the whole safeUser table: rows are deleted first with a separate handle, then the
     * list is inserted in one transaction. A failed insert returns -1 without throwing; a null
     * list makes size() throw, and false is returned after the table has already been emptied.
     */
    public boolean insertSafeUser(ArrayList<SafeUser> safeUsers) {
        delectTable("safeUser");
        SQLiteDatabase dbs = this.getWritableDatabase();
        try {
            dbs.beginTransaction();
            for (int i = 0; i < safeUsers.size(); i++) {
                ContentValues values = getSafeUserValues(safeUsers.get(i));
                dbs.insert("safeUser", null, values);
            }
            dbs.setTransactionSuccessful();
            dbs.endTransaction();
        } catch (Exception e) {
            return false;
        } finally {
            dbs.close();
        }

        return true;
    }

    /**
     * Returns every safe-user row, or an empty list when there are none or a query error is
     * caught; enabled is true only when the stored value is 1.
     */
    public ArrayList<SafeUser> selectSafeUser() {
        ArrayList<SafeUser> safeUsers = new ArrayList<>();
        try {
            db = getReadableDatabase();
            String sql = "select * from safeUser";

            cursor = db.rawQuery(sql, null);
            if (0 < cursor.getCount()) {
                while (cursor.moveToNext()) {
                    SafeUser safeUser = new SafeUser();
                    safeUser.setSafeId(cursor.getInt(cursor.getColumnIndex("safeId")));
                    if (cursor.getInt(cursor.getColumnIndex("enabled")) == 1) {
                        safeUser.setEnabled(true);
                    } else {
                        safeUser.setEnabled(false);
                    }
                    safeUser.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
                    safeUser.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                    safeUser.setTab(cursor.getString(cursor.getColumnIndex("tab")));
                    safeUsers.add(safeUser);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return safeUsers;
    }

    /**
     * Returns the enabled row, or null if there is none; if several rows are enabled, each
     * overwrites the previous one, so the last row read is returned.
     */
    public SafeUser selectEnableSafeUser() {
        SafeUser safeUser = null;
        try {
            db = getReadableDatabase();
            String sql = "select * from safeUser where enabled = 1";

            cursor = db.rawQuery(sql, null);
            if (0 < cursor.getCount()) {
                while (cursor.moveToNext()) {
                    safeUser = new SafeUser();
                    safeUser.setSafeId(cursor.getInt(cursor.getColumnIndex("safeId")));
                    if (cursor.getInt(cursor.getColumnIndex("enabled")) == 1) {
                        safeUser.setEnabled(true);
                    } else {
                        safeUser.setEnabled(false);
                    }
                    safeUser.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
                    safeUser.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                    safeUser.setTab(cursor.getString(cursor.getColumnIndex("tab")));

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return safeUser;
    }


    public void updateSafeNumEnable(int safeId, boolean enabled) {
        System.out.println("ssssssssssss:" + safeId);
        try {
            db = this.getWritableDatabase();
            String sql;
            // safeId is concatenated into the WHERE clause, e.g. 7 and true give UPDATE safeUser
            // SET enabled=1 where safeId=7; other rows keep their flag, so several can be enabled
            // at once.
            if (enabled) {
                sql = "UPDATE safeUser SET enabled=1 where safeId=" + safeId;
            } else {
                sql = "UPDATE safeUser SET enabled=0 where safeId=" + safeId;
            }
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void delSafeNum(int safeId) {
        // Opened outside the try, so a failure to open reaches the caller; an id with no matching
        // row deletes nothing.
        db = getWritableDatabase();
        try {
            String sql = "delete from safeUser where safeId = " + safeId;
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + "province");
        db.execSQL("DROP TABLE IF EXISTS " + "userInfo");
        db.execSQL("DROP TABLE IF EXISTS " + "safeUser");
        onCreate(db);
    }

}
