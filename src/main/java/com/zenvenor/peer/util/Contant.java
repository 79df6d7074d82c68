/*
 * Collects shared constants: endpoint addresses formed by appending paths to a base URL, bare
 * action and key strings, numeric status codes, payment settings and a few mutable statics. The
 * base URL, BS_LOGIN and the socket host and port come from system properties, read once at class
 * initialization, each with a built-in default. Because URL comes from a method call, the
 * endpoints built on it are computed at class load rather than inlined into callers, while literal
 * strings and numbers are inlined. COOKIESTORE, serverIp and port are not final and may be
 * reassigned anywhere.
 */
package com.zenvenor.peer.util;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Holds only static members and no instance state.
 */
public class Contant {

    /**
     * Read once when the class initializes, falling back to the built-in default. It must stay
     * above every constant built from it: static fields initialize in textual order, so those
     * would otherwise concatenate null.
     */
    public static final String URL = System.getProperty("peer.url", "https://www.ridehub.example");
    /**
     * DownloadImage.getBitmap builds its default image address from this base.
     */
    public static final String IMG_URL = URL + "/tongxing";

    // 答题登录地址
    public static final String BS_LOGIN = System.getProperty("peer.bs.login", "http://m.quizpartner.example/api/extends/unionlogin/login.php");
    // 版本检测
    public static final String VERSION = URL + "/tongxing/rest/version";
    // 登录
    public static final String LOGIN = "login";
    // 个人信息更新地址
    public static final String UPDATE_USER_INFO = URL + "/tongxing/rest/user_update";
    // 获取验证码地址
    public static final String GET_CODE = URL + "/tongxing/rest/getCode1";
    // 同行列表
    public static final String VIEW_PEER_LIST = URL + "/tongxing/rest/together";
    // 提交反馈文字
    public static final String FEEDBACK = URL + "/tongxing/rest/feedBack";
    // 更新网络状态
    public static final String NET_ISCONNECT = "updateNet";
    // 设置等待时间
    public static final String SET_WAIT_TIME = URL + "/tongxing/rest/waitTime";
    // 是否自动完单
    public static final String IS_FULL = "isFull";
    // 轨迹录制
    public static final String TRAJECTORYON = URL + "/tongxing/rest/trajectoryOn";
    // 发起同行
    public static final String BOOKING_PEER = URL + "/tongxing/rest/appoint_save";
    // 修改同行
    public static final String APPOINT_EDIT = URL + "/tongxing/rest/appoint_edit";
    // 查询同行记录
    public static final String GET_PEER_LOG = URL + "/tongxing/rest/trip_find";
    // 删除同行记录
    public static final String DEL_PEER_LOG = URL + "/tongxing/rest/trip_delete";
    // 添加安全号码
    public static final String ADD_SAFE_NUM = URL + "/tongxing/rest/safeNo_save";
    // 删除安全号码
    public static final String DEL_SAFE_NUM = URL + "/tongxing/rest/safeNo_delete";
    // 查找好友同行记录
    public static final String BOOKING_LOG = URL + "/tongxing/rest/appoint_mine";
    // 同行取消
    public static final String CANCEL_PEER = "cancelPeer";
    // 同行结束
    public static final String CONCLUDE = URL + "/tongxing/rest/appoint_conclude";
    // 查询可搜索的同行
    public static final String SEARCH_PEER = URL + "/tongxing/rest/appoint_search";
    // 同行新闻
    public static final String PEER_NEWS = URL + "/tongxing/rest/activity_list";
    // 同行新闻详情页
    public static final String PEER_NEWS_DETAIL = URL + "/tongxing/rest/activity_deteil";
    // 查找列表
    public static final String ADVANCED_SEARCH = URL + "/tongxing/rest/newSearch";
    // 发送安全信息
    public static final String SEND_SAFE_MESSAGE = URL + "/tongxing/rest/sendMessage";
    // 添加常用地址
    public static final String ADD_ADDRESS = URL + "/tongxing/rest/location_save";
    // 地址列表
    public static final String ADDRESS_LIST = URL + "/tongxing/rest/location_list";
    // 删除常用地址
    public static final String ROCK_DEL = URL + "/tongxing/rest/location_delete";
    // 抽奖
    public static final String LOTTERY = URL + "/tongxing/rest/lottery";
    // 我的抽奖机会
    public static final String MY_LOTTERY = URL + "/tongxing/rest/myLottery";
    // 别人抽奖
    public static final String MYREFERRAL_LOTTERY = URL + "/tongxing/rest/myReferralLottery";
    // 获取钱包列表
    public static final String CARD_LIST = URL + "/tongxing/rest/card_list";
    // 设置或重置密码
    public static final String SET_PASSWORD = URL + "/tongxing/rest/card_psd";
    // 验证密码
    public static final String CHECK_PASSWORD = URL + "/tongxing/rest/card_checkPsd";
    // 添加银行卡号
    public static final String ADD_CARD = URL + "/tongxing/rest/card_save";
    // 删除银行卡号
    public static final String DEL_CARD = URL + "/tongxing/rest/card_delete";
    // 交易记录
    public static final String MONEY_LOG = URL + "/tongxing/rest/bill";
    /**
     * Like its neighbours, this path is appended to URL at class load, so it reflects whatever
     * peer.url held at that moment.
     */
    public static final String WITHDRAW = URL + "/tongxing/rest/withdraw";
    // 提现
    public static final String WITHDRAWAL = URL + "/tongxing/rest/refund";
    // 提现记录
    public static final String WITHDRAW_LOG = URL + "/tongxing/rest/withdraw_list";
    // 查询同行详情
    public static final String BOOKING_DETAIL = URL + "/tongxing/rest/appoint/findById";
    // 选择核对地址
    public static final String ROCK_RESULT = "rock_result";
    /**
     * A bare action string, not a URL; literal strings like this are inlined into callers at
     * compile time, so changing one means rebuilding those callers.
     */
    public static final String SOCKET_FAILED = "socketFailed";

    /**
     * Compile-time int constant, inlined into callers in the same way as the literal strings.
     */
    public static final int LOGIN_TYPE = 1;
    // 从登录页面登陆
    public static final String ID_LOGIN = "idLogin";
    /**
     * Pairs with ID_LOGIN above; both are plain strings, not endpoints.
     */
    public static final String LOGIN_FAIL = "loginFail";
    // 注销登陆
    public static final String LOGOUT = "logout";

    // Socket连接调试地址
    public static String serverIp = Tool.getIP(System.getProperty("peer.socket.host", "socket.ridehub.example"));
    /**
     * Integer.getInteger returns 5100 when the property is absent or not an integer; like
     * serverIp, this field is not final, so any code may reassign it after initialization.
     */
    public static int port = Integer.getInteger("peer.socket.port", 5100);
    
    // 微信appId
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    // 微信AppId（支付）
    public static final String APP_ID_PAY = "YOUR_WECHAT_PAY_APP_ID";

    // 公众平台商户模块生成的ID
    public static final String PARTNER_ID = "YOUR_PARTNER_ID";

    // 微信商户号
    public static final String MCH_ID = "YOUR_MCH_ID";

    // 商家自定义的本地服务器
    public static final String WECHAT_PAY = URL + "/tongxing/tenpay/prePay";

    // API密钥，在商户平台设置
    public static final String API_KEY = "YOUR_API_KEY";

    // 成功
    public static final int REQUEST_SUCCESS = 1;

    // 失败
    public static final int REQUEST_FAIL = -1;

    // 更新司机主界面
    public static final String UPDATE_MAIN_MAP = "updateMainMap";
    // 更新同行列表
    public static final String UPDATE_MYBOOKING_LIST = "updateMyBookingList";
    // 更新订单列表
    public static final String UPDATE_ORDER_LIST = "updateOrderList";
    // 查看是否有新订单
    public static final String IS_NEW_ORDER = URL + "/tongxing/order/wait";
    // 点击同意更新列表
    public static final String UPDATE_IS_NEW_ORDER = "updateIsNewOrder";
    // 司机somket连接返回
    public static final int SOCKET_LOGIN_SUCCESS = 0;
    /**
     * Socket login codes use 0 and 2, unlike REQUEST_SUCCESS and REQUEST_FAIL (1 and -1), so
     * socket replies must be compared against this pair.
     */
    public static final int SOCKET_LOGIN_FAIL = 2;
    // 获取服务器返回地址
    public static final String INTENT_ACTION = "com.zenvenor.peer";
    // 跳轉至主界面
    public static final String BACK_MAIN = "backMain";
    /**
     * Plain key string; its value, not its name, is what any sender and receiver must share.
     */
    public static final String INTENT_RECEIVER = "receiverString";
    // 与RC通信交互的动作
    public static final String CHANGE_USER = "changeUser";
    /**
     * Holds the bare string cancelOrder, whereas CANCEL_ORDER below is a full endpoint URL; the
     * two are not interchangeable.
     */
    public static final String CANCEL_ORDER_RC = "cancelOrder";
    public static final String TO_REPORT = "toReport";
    // 展示加载框
    public static final String SHOW_TOAST = "showToast";
    // 轮询后更新司机位置
    public static final String UPDATE_DRIVER_LOCATION = "updateDriverLocation";
    /**
     * The value is updateDate, not the constant's name, so code matching the raw string must use
     * that spelling.
     */
    public static final String UPDATE_DATA = "updateDate";

    /* SharedPreferences存储常量参数 */
    public static final String SEARCH_DRIVER_RESULT = "searchDriverResult";
    /**
     * SharedPreferences key; values saved under it are found again only while this string stays
     * unchanged.
     */
    public static final String IS_FIRSE_IN = "is_first_in";
    public static final String FIRSR_PREFECNCE = "first_pref";
    /**
     * Compile-time true, so branches that test it are fixed when callers compile, not at run time.
     */
    public static final boolean DEBUG = true;
    public static final String IS_SHOW_BS = "is_show_bs";
    public static final String IS_FIRSE_USE = "is_first_use";
    
    // 司机登录成功以后获取登录的COOKIE,作为静态变量保存
    public static List<Cookie> COOKIESTORE;
    // 同行预约删除,返回参数
    public static final String DELECT_BOOKING = URL + "/tongxing/rest/appoint_delete";
    // 取消订单
    public static final String CANCEL_ORDER = URL + "/tongxing/order/destroy";
    // 我的订单
    public static final String MY_ORDER = URL + "/tongxing/order/my";
    // 订单详情
    public static final String ORDER_DETAIL = URL + "/tongxing/order/info";
    // 车主同意订单
    public static final String DRIVER_AGREE_URL = URL + "/tongxing/order/driverAgree";
    // 车主同意订单
    public static final String DRIVER_AGREE = "driverAgree";
    // 车主拒绝订单
    public static final String DRIVER_REFUSE = URL + "/tongxing/order/driverRefuse";
    // 下单
    public static final String PLACE_ORDER = URL + "/tongxing/order/create";
    // 结束乘客代叫
    public static final String FINISH_PEER = "finishPeer";
    // 新增同行
    public static final String ADD_PERSON = "addPerson";
    // 删除同行
    public static final String DELECT_PERSON = "delectPerson";
    
    // 开启推送
    public static final String LOCATION_ENABLE = URL + "/tongxing/rest/location_enable";
    // 开启安全号码
    public static final String SAFE_NUM_ENABLE = URL + "/tongxing/rest/safeNo_enable";

}
