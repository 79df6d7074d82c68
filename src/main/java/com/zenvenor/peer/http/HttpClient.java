/*
 * Turns each app action into a background request: every method packs its arguments into a fresh
 * String-to-String map under the field names the server expects, wraps that map and the endpoint
 * URL in a job, and submits it to the shared AsyncQueue singleton, then returns at once. Results
 * reach the caller only through the JobCallback, never as return values. Every method except
 * modifyUserInfo builds a RequestManager or PostManager job, and both of those send through
 * HttpClientUtil.post. modifyUserInfo hands a prepared multipart body to ModifyHeadImgManager
 * instead. No state is kept between calls, so the methods can be called in any order and from one
 * shared instance.
 */
package com.zenvenor.peer.http;

import com.zenvenor.peer.asyncjob.AsyncQueue;
import com.zenvenor.peer.asyncjob.JobCallback;
import com.zenvenor.peer.bean.ModifyHeadImgManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Has no fields, so one instance can serve any number of callers. The endpoint is passed into
 * every call rather than stored.
 */
public class HttpClient {
	/**
	 * The phone number goes out under the key username, not phone.
	 */
	public void getCode(JobCallback jobcallback, String phoneNo, String URL) {//获取验证码
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", phoneNo);
		AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback,params, URL));
	}

	public void getPeerLog(JobCallback jobcallback, int userId, int pageNo, int pageSize, String URL) {//行程记录
		Map<String, String> params = new HashMap<String, String>();
		// An int becomes text by string concatenation, so userId 42 is sent as "42". pageNo and
		// pageSize are sent as given, with no check that they are positive.
		params.put("userId", userId+"");
		params.put("pageNo", pageNo+"");
		params.put("pageSize", pageSize+"");
		AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback,params, URL));
	}



    /**
     * Unlike the other methods, this one passes the caller's own map to the job instead of
     * building a fresh one. The job keeps that same map reference, so the caller should leave the
     * map unchanged after this call.
     */
    public void bookingPeer(JobCallback jobcallback, Map<String,String> params, String URL) {//提交预约
        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void delectBooking(JobCallback jobcallback, int appointId, String URL) {//删除预约
        Map<String, String> params = new HashMap<String, String>();
        params.put("appointId", appointId+"");
        // This uses RequestManager while its neighbours use PostManager. Both job types call
        // HttpClientUtil.post with the same url and map, so the class chosen does not change how
        // the request is sent.
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void bookingDetail(JobCallback jobcallback, int id, String URL) {//预约详情
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id+"");
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    /**
     * This differs from withDraw further down: it takes the money as ready-made text plus a wx
     * account, where withDraw takes a card and a double amount. A null String argument is stored
     * as a null value, since HashMap accepts null values.
     */
    public void withdraw(JobCallback jobcallback, int userId,String wx, String money, String name, String phone, String URL) {//提现
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId+"");
        params.put("wx", wx);
        params.put("money", money);
        params.put("phone", phone);
        params.put("name", name);
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void addAddress(JobCallback jobcallback, int userId, double endLng, double endLat, String endName, String endCity, String remark, String URL) {//创建常显地点
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId+"");
        // A double becomes text through Double.toString, so endLng 121.5 is sent as "121.5" and a
        // whole value such as 30 is sent as "30.0".
        params.put("endLng", endLng+"");
        params.put("endLat", endLat+"");
        params.put("endName", endName);
        params.put("endCity", endCity);
        // The remark argument is sent under the key tab.
        params.put("tab", remark);
        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void rockAddressList(JobCallback jobcallback,int userId, String URL) {//常显地点列表
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId+"");

        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void rockAddressEnable(JobCallback jobcallback,int locationId,boolean enabled, String URL) {//打开关闭常显地点
        Map<String, String> params = new HashMap<String, String>();
        params.put("locationId", locationId+"");
        // Concatenating a boolean yields the text "true" or "false".
        params.put("enabled", enabled+"");

        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void rockDel(JobCallback jobcallback,int locationId, String URL) {//删除常显地点
        Map<String, String> params = new HashMap<String, String>();
        params.put("locationId", locationId+"");

        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void addSafeNum(JobCallback jobcallback,int userId, String phone, String type , String URL) {//创建安全号码
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId+"");
        params.put("phone", phone);
        // The type argument also goes out under the key tab, as remark does in addAddress.
        params.put("tab",type);

        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void safeNumEnable(JobCallback jobcallback,int id,boolean enabled, int userId, String URL) {//安全号码打开关闭
        Map<String, String> params = new HashMap<String, String>();
        // Both the safe number's id and the owning userId are sent, where delSafeNum sends only
        // safeId.
        params.put("id", id+"");
        params.put("enabled", enabled+"");
        params.put("userId", userId+"");


        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void delSafeNum(JobCallback jobcallback,int safeId, String URL) {//删除安全号
        Map<String, String> params = new HashMap<String, String>();
        params.put("safeId", safeId+"");


        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void sendSafeMessage(JobCallback jobcallback,int userId, String type, String carNo, String endName, int groupTripId, String URL) {//发送安全信息
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId+"");
        params.put("type", type);
        params.put("carNo", carNo);
        params.put("endName", endName);
        // groupTripId is turned into decimal text the same way as userId.
        params.put("groupTripId", groupTripId+"");


        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    /**
     * This sends the city name and the coordinates together. A null startCity or role still
     * creates its key, with a null value.
     */
    public void searchPeer(JobCallback jobcallback, String searchBy, int pageNo, int pageSize,String startCity, double lng, double lat, String role,String URL) {//搜索搭伴
        Map<String, String> params = new HashMap<String, String>();
        params.put("startCity", startCity);
        params.put("searchBy", searchBy);
        params.put("pageNo", pageNo +"");
        params.put("pageSize", pageSize+"");
        // lng and lat use Double.toString, so a value of 31.0 is sent as "31.0", not "31".
        params.put("lng", lng+"");
        params.put("lat", lat+"");
        params.put("role", role);
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

	public void getPeerNews(JobCallback jobcallback, int pageNo, int pageSize, String URL) {//搭伴动态
		Map<String, String> params = new HashMap<String, String>();
		
        // Only the paging keys are sent, with no user id, so the same arguments always produce the
        // same request.
        params.put("pageNo", pageNo+"");
        params.put("pageSize", pageSize+"");
        
		AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
	}
	public void getPeerNewsDetail(JobCallback jobcallback, int activityId, String URL) {//搭伴动态详情
		Map<String, String> params = new HashMap<String, String>();
		
        // The single key activityId selects one news item from the list returned by getPeerNews.
        params.put("activityId", activityId+"");
        
		AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
	}


    public void setPassword(JobCallback jobcallback, int userId, String psd, String URL) {//添加交易密码
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId+"");
        params.put("psd", psd);

        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void addCard(JobCallback jobcallback, int userId, String name, String cardNo, String URL) {//添加提现卡
        Map<String, String> params = new HashMap<String, String>();
        // The card holder's name and the card number are sent as given, with no format check here.
        params.put("userId", userId+"");
        params.put("name", name);
        params.put("cardNo", cardNo);
        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void getCardList(JobCallback jobcallback, int userId, String URL) {//银行列表
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId+"");
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void delCard(JobCallback jobcallback, int cardId, String URL) {//删除提现卡
        Map<String, String> params = new HashMap<String, String>();
        params.put("cardId", cardId+"");
        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void checkPassword(JobCallback jobcallback, int userId, String psd, String URL) {//验证交易密码
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId+"");
        params.put("psd",psd);
        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    /**
     * The key here is id rather than userId, unlike the wallet methods around it.
     */
    public void updateUserInfo(JobCallback jobcallback, int id, String name, String idNo, String carNo, String URL) {//更新用户信息
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id+"");
        params.put("name",name);
        params.put("idNo",idNo);
        params.put("carNo",carNo);
        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void withDraw(JobCallback jobcallback, int userId, int cardId, String cardNo, String name, double amount, String URL) {//提现
        Map<String,String> params =new HashMap<String, String>();
        params.put("userId",userId+"");
        params.put("cardId",cardId+"");
        params.put("cardNo",cardNo);
        params.put("name",name);
        // amount is a double, so 50 is sent as "50.0" and 12.5 as "12.5".
        params.put("amount",amount+"");

        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback,params,URL));
    }

    public void moneyLog(JobCallback jobcallback, int userId, int pageNo, int pageSize, String URL) {//用户资金记录
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId+"");
        params.put("pageNo", pageNo+"");
        // This uses the same three paging keys as getPeerLog, so the two can share paging logic on
        // the caller's side.
        params.put("pageSize", pageSize + "");
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void delPeerLog(JobCallback jobcallback, int tripId, String URL) {//删除行程记录
        Map<String, String> params = new HashMap<String, String>();
        params.put("tripId", tripId+"");
        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void appointEdit(JobCallback jobcallback, int appointId, int seat, String URL) {//编辑预约座位数
        Map<String, String> params = new HashMap<String, String>();
        params.put("appointId", appointId+"");
        // seat is the new seat count as an int, with no range check before sending.
        params.put("seat", seat + "");
        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void checkVersion(JobCallback jobcallback, String plat, String version, String URL) {//版本更新查询接口
        Map<String, String> params = new HashMap<String, String>();
        // plat and version are passed through unchanged as text.
        params.put("plat", plat);
        params.put("version", version);

        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void feedBack(JobCallback jobcallback, String UserId, String Contents, String URL) {//意见反馈
        Map<String, String> params = new HashMap<String, String>();
        // The keys UserId and Contents start with capital letters, unlike the lower-case keys in
        // the other methods, and UserId is already a String here.
        params.put("UserId", UserId);
        params.put("Contents", Contents);
        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void TrajectoryOn(JobCallback jobcallback, String UserId, String URL) {

        Map<String, String> params = new HashMap<String, String>();
        // The user id arrives as a String and is sent under the lower-case key userId.
        params.put("userId", UserId);
        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void setWaitTime(JobCallback jobcallback, int time , int tripId,String URL) { //代驾行程等待时间
        Map<String, String> params = new HashMap<String, String>();
        // time is sent as a whole int next to tripId.
        params.put("time", time+"");
        params.put("tripId",tripId+"");

        AsyncQueue.getInstance().submitJob(new PostManager(jobcallback, params, URL));
    }

    public void modifyUserInfo(JobCallback jobcallback, MultipartEntity mulentity, String URL) {//修改人员信息
        // No map is built here. The prepared MultipartEntity goes to ModifyHeadImgManager
        // unchanged, so the caller must fill in every part before calling.
        AsyncQueue.getInstance().submitJob(new ModifyHeadImgManager(jobcallback, mulentity, URL));
    }

    public void viewPeerList(JobCallback jobcallback, int tId,int userId, int pageNo, int pageSize, String URL) { //搭伴圈预览
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId+"");
        // tId and userId are both sent, together with the usual paging pair.
        params.put("tId", tId+"");
        params.put("pageNo", pageNo+"");
        params.put("pageSize", pageSize+"");
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void placeOrder(JobCallback jobcallback, int passengerId,int pNo,int aId, String URL) { //乘客下单
        Map<String, String> params = new HashMap<String, String>();
        params.put("passengerId", passengerId+"");
        // pNo, aId and passengerId are all converted from ints with no check.
        params.put("pNo", pNo+"");
        params.put("aId", aId+"");
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void myOrder(JobCallback jobcallback, int userId,int pageNo, int identity, String URL) {//乘客订单
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId+"");
        // Only pageNo is sent, with no pageSize, so the page length is whatever the server uses.
        // identity is sent as a number next to it.
        params.put("pageNo", pageNo+"");
        params.put("identity",identity+"");
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void isNewOrder(JobCallback jobcallback, int userId,int identity, String URL) {//搭伴新订单提醒
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId+"");
        // This takes the same identity value as myOrder.
        params.put("identity",identity+"");
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void orderDetail(JobCallback jobcallback, int oId, String URL) { //订单详情
        Map<String, String> params = new HashMap<>();
        params.put("oId",oId+"");
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void cancelOrder(JobCallback jobcallback, int oId,String reason, String URL) {//取消订单
        Map<String, String> params = new HashMap<>();
        params.put("oId",oId+"");
        // reason is sent as given, so a null reason still creates the key with a null value.
        params.put("reason",reason);
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void baoshui(JobCallback jobcallback, int jump,long time, String mobile, String refer, String sign,String union_id, String URL) { //保税车检验
        Map<String, String> params = new HashMap<>();
        params.put("mobile",mobile);
        params.put("refer",refer);
        params.put("sign",sign);
        params.put("union_id",union_id);
        // time is a long, so a value such as 12345 is sent as "12345" with no unit change.
        params.put("time",time+"");
        // A jump of 0 leaves the key out entirely. For example, jump 0 sends five keys, while jump
        // 3 sends six, with jump set to "3".
        if (jump!=0) {
            params.put("jump",jump+"");
        }
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void driverAgree(JobCallback jobcallback, int oId,int driverId, String URL) { //司机允许乘客接乘检验
        Map<String, String> params = new HashMap<>();
        params.put("oId",oId+"");
        // The order is sent together with the driver who accepts the rider on it.
        params.put("driverId",driverId+"");
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void lottery(JobCallback jobcallback, int userId, String URL) {//抽奖
        Map<String, String> params = new HashMap<>();
        params.put("userId",userId+"");
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void wechatPay(JobCallback jobcallback, int userId, String URL) { //微信支付
        Map<String, String> params = new HashMap<>();
        // Only userId is sent. Any amount or order details are not part of this request.
        params.put("userId",userId+"");
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void myLottery(JobCallback jobcallback, int userId,int pageNo, String URL) {//抽奖记录
        Map<String, String> params = new HashMap<>();
        params.put("userId",userId+"");
        // There is no pageSize key, so only the page number is chosen here.
        params.put("pageNo",pageNo+"");

        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }

    public void advancedSearch(JobCallback jobcallback, double startLat, double startLng, double endLat, double endLng,
                               int pageNo, String startDate, String role,String startName , String endName,String URL) {//高级搜索行程
        Map<String, String> params = new HashMap<String, String>();
        // Each coordinate goes through Double.toString, so 22.5 becomes "22.5".
        params.put("startLat", startLat+"");
        params.put("startLng", startLng+"");
        params.put("endLat", endLat+"");
        params.put("endLng", endLng+"");
        params.put("pageNo", pageNo+"");
        // startDate is passed as text exactly as the caller formatted it. No date parsing is done
        // here.
        params.put("startDate", startDate);
        params.put("role", role);
        params.put("startName", startName);
        params.put("endName", endName);
        AsyncQueue.getInstance().submitJob(new RequestManager(jobcallback, params, URL));
    }
}
