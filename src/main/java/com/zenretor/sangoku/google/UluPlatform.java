/*
 * Adapts the ULU SDK to the game's PlatformSDK base class. Init publishes fixed settings through
 * setData, registers a listener that reports SDK login and logout back through the base-class
 * callbacks, and starts SDK initialization. The game pushes state in through onEvent and
 * updatePlayerData, which fill mPlayerData; pay, user center, customer service and event tracking
 * then build a ULURole from those fields, so they carry whatever was last received. Product prices
 * load in two phases: loadData parses the game's JSON and queries the SDK, and onQuerySuccess
 * merges local prices and hands back the result.
 */
package com.zenretor.sangoku.google;

import android.app.Activity;
import android.util.Log;

import com.inksanguo.base.PlatformSDK;
import com.mitetor.Bean.ULUOrder;
import com.mitetor.Bean.ULUProduct;
import com.mitetor.Bean.ULURole;
import com.mitetor.Bean.ULUUser;
import com.mitetor.ULUManager;
import com.mitetor.uluinterface.ULUGetProductListener;
import com.mitetor.uluinterface.ULUListener;
import com.mitetor.uluinterface.ULUPayListenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ULU平台
 */
public class UluPlatform extends PlatformSDK implements ULUGetProductListener {
	// ULU 固定传的值，不要修改
	/**
	 * 对应ULU平台的ID
	 */
	private int mPlatformId = 606;// 对应ULU平台的ID
	
	/**
	 * 所有的功能接口，都相同的AppID
	 */
	private String gameId = "100010";

	/**
	 * 游戏LOG TAG
	 */
	private String TAG = "HY_Ulu";// 游戏LOG TAG
	private Activity mActivity;
	private ULUListener mULUListener;
	/**
	 * Set to true by an SDK logout and cleared by a successful login; login reads it to choose its
	 * path.
	 */
	private boolean mIsSwitch;
	
	public UluPlatform(Activity act) {
		mActivity = act;
	}

	/**
	 * Must be called once after construction, before login or pay. MainActivity does this in
	 * createPlatformSDK.
	 */
	public void Init(){
		setData("IsJapan", "true");
		setData("SourceId", ""+ACCOUNT_SOURCE.ANDROID_MIX.get_id());
		setData("PlatformId", ""+mPlatformId);
		setData("HasLocalePrice", "true");
		
		mULUListener = new ULUListener() {

			@Override
			public void onInitSuccess() {

				Log.d(TAG, "onInitSuccess: SDK init success!");
			}

			@Override
			public void onInitFail(String s) {

				Log.d(TAG, "onInitFail: SDK init fail!" + s);
			}

			@Override
			public void onLogoutSuccess() {

				Log.d(TAG, "onLogoutSuccess: SDK logout success!");
				onLogout();
				// After the game has been told of the logout, the next login call goes straight to
				// the SDK login screen.
				mIsSwitch = true;
			}

			@Override
			public void onLogoutFail(String s) {

				Log.d(TAG, "onLogoutFail: SDK logout fail!" + s);
				
			}

			@Override
			public void onLoginSuccess(ULUUser user) {
				
				Log.d(TAG, "onLoginSuccess: ");
				String uid = user.getUid();
				String token = user.getToken();
				// The SDK uid fills both id arguments; an empty last argument marks success.
				onLoginComplete(uid, uid, token, "");
				mIsSwitch = false;
				
			}

			@Override
			public void onLoginFail(String s) {

				Log.d(TAG, "onLoginFail: erroMsg:" + s);
				// Failure is reported through the same callback with empty ids and the SDK message
				// in the last argument.
				onLoginComplete("", "", "", s);
				
			}
		};

		ULUManager.getInstance().init(mActivity, gameId, mULUListener);
	}

	/**
	 * 登录
	 */
	@Override
	public void login(boolean autoExit, String source, String extraInfo) {
		// 切换帐号的时候需要单独调用login
		// HY中切换帐号将调用onLogout方法,所以本地设置mIsSwitch变量来区分
		if (mIsSwitch) {
			// While switching accounts, the SDK login always opens, whatever the value of
			// autoExit.
			ULUManager.getInstance().login();
		} else {
			if (autoExit) {
				Log.d(TAG, "onSDKResult: SDKloginStart logion auto:" + autoExit +
						" type:" + source);
				
				ULUManager.getInstance().login();
			}

			if (!autoExit) {
				// Outside a switch, autoExit false opens the user center instead of the login
				// screen.
				openUserCenter();
			}
		}
		
	}

	/**
	 * 支付
	 */
	@Override
    public void pay(int payId, int count, String title, String info,
    		String money, String callbackInfo) {
		
		ULUOrder order = new ULUOrder();
		order.setExtraData(info);
		// The game's pay id is mapped to the SDK product id by the base class's getPayCode.
		order.setUluProductId(getPayCode(payId));

		ULURole role = new ULURole();
		role.setRoleName(mPlayerData.Name);
		role.setServerName(mPlayerData.ServerName);
		role.setServerId(mPlayerData.ServerID);
		role.setRoleId(mPlayerData.ID);

		ULUManager.getInstance().pay(order, role, new ULUPayListenter() {

			@Override
			public void onPaySuccess(String orderNo) {
				// Success is signalled with an empty string and failure with the SDK error text;
				// the order number is not passed on.
				onPayComplete("");
			}

			@Override
			public void onPayFail(String orderNo, String error) {
				onPayComplete(error);
			}
		});

	};

	/**
	 * 打开用户中心
	 */
	private void openUserCenter() {
		
		ULURole role = new ULURole();
		role.setRoleLevel(mPlayerData.Level);
		role.setRoleName(mPlayerData.Name);
		role.setServerName(mPlayerData.ServerName);
		role.setServerId(mPlayerData.ServerID);
		// The VIP level is always sent as 1, not the value held in mPlayerData.Vip.
		role.setVipLevel(1);
		role.setRoleId(mPlayerData.ID);
		ULUManager.getInstance().openUserCenter(role);
	}

	/**
	 * 打开客服中心
	 */
	private void openCustomerService() {
		
		ULURole role = new ULURole();
		role.setRoleLevel(mPlayerData.Level);
		role.setRoleName(mPlayerData.Name);
		role.setServerName(mPlayerData.ServerName);
		role.setServerId(mPlayerData.ServerID);
		role.setVipLevel(1);
		role.setRoleId(mPlayerData.ID);
		ULUManager.getInstance().openCustomerService(role);
		
	}

	// 游戏内埋点的事件名；
	class SDKEventKey {
		/**
		 * Names passed to uluTrackEvent. The level_ field is a prefix that gets a level number
		 * appended, giving names like level_12.
		 */
		public String loading_start = "loading_start";
		public String loading_complete = "loading_complete";
		public String agree_agreement = "agree_agreement";
		public String registration_start= "registration_start";
		public String registration_complete = "registration_complete";
		public String enter_game = "enter_game";
		public String CreateRole = "create_character";
		public String tutorial_completion = "tutorial_completion";
		public String first_charge = "first_charge";
		public String af_purchase = "af_purchase";
		public String level_ = "level_";
	}

	SDKEventKey sdkEventKey = new SDKEventKey();

	void SDKEvent(String event, Map<String, String> params) {

		ULURole role = new ULURole();
		role.setRoleName(mPlayerData.Name);
		role.setServerName(mPlayerData.ServerName);
		role.setServerId(mPlayerData.ServerID);
		role.setVipLevel(1);
		role.setRoleId(mPlayerData.ID);

		// 空参数时传null
		ULUManager.getInstance().uluTrackEvent(role, event, params.isEmpty() ? null : params);

	}

	void SDKEvent(String event)
	{
		Map<String, String> params = new HashMap<>();
		SDKEvent(event,params);
	}
	
	@Override
	public void onEvent(final String event, String[] strings) {
		super.onEvent(event, strings);
		// Index meaning in strings depends on the event; the base class has already seen the event
		// by this point.
		switch (event) {
		case "updatePlayerData": {
			updatePlayerData(strings);
			break;
		}
		case "updateBalanceData": {
			updateBalanceData(strings);
			break;
		}
		case "enterServer": {
			// Expects the server id at index 3 and its name at index 4; only index 3 is checked
			// for null.
			if(strings[3] != null)
			{
				mPlayerData.ServerID = strings[3];
				mPlayerData.ServerName = strings[4];
				Log.d(TAG, "onEvent: enterServer:"+mPlayerData.ServerID+" "+mPlayerData.ServerName);
				SDKEvent(sdkEventKey.enter_game);
			}
			break;
		}
		case "createRole": {
			Log.d(TAG, "onEvent: createRole ID:" + strings[1] + ", name:" + strings[2] + ", serverId:" + strings[3] + ", serverName:" + strings[4]);
			// The name at index 2 is only logged; the id and server fields are stored for later
			// roles and tracking.
			mPlayerData.ID = strings[1];
			mPlayerData.ServerID = strings[3];
			mPlayerData.ServerName = strings[4];
			//埋点
			Map<String, String> params = new HashMap<>();
			params.put("roleId", mPlayerData.ID);
			SDKEvent(sdkEventKey.CreateRole, params);
			break;
		}
		case "OnPlayerLevelChanged": {
			Log.d(TAG, "onEvent: OnPlayerLevelChanged: " + strings[0] + ";" + strings[1] + ";" + strings[2] + ";" + strings[3] + ";");
			// Indexes 2 and 3 hold the old and new level; non-numeric text throws here without
			// being caught.
			int oldLevel = Integer.parseInt(strings[2]);
			int newLevel = Integer.parseInt(strings[3]);
			// From level 50 on, only even levels are tracked: 52 sends level_52, while 51 sends
			// nothing, as does a jump from 48 to 53.
			if(newLevel >= 50){
				if(newLevel % 2 == 0){
					Log.d(TAG, "onEvent: playerLevel more than 50,and exact division by 2");
					SDKEvent(sdkEventKey.level_ + strings[3]);
				}
			}else{
				int levelsGained = newLevel - oldLevel;
				if(levelsGained > 1){
					// Below 50, a multi-level jump sends one event per level gained: from 3 to 6,
					// levelsGained is 3 and the loop sends level_4, level_5 and level_6.
					for(int i=0; i<levelsGained; i++){
						SDKEvent(sdkEventKey.level_ + String.valueOf(oldLevel + i+1));
					}
				}else{
					SDKEvent(sdkEventKey.level_ + strings[3]);
				}
			}
			break;
		}
		case "loading_start": {
			Log.d(TAG, "onEvent: loading_start");
			SDKEvent(sdkEventKey.loading_start);
			break;
		}
		case "loading_complete": {
			Log.d(TAG, "onEvent: loading_complete");
			SDKEvent(sdkEventKey.loading_complete);
			break;
		}
		case "completeNewGuide": {
			Log.d(TAG, "onEvent: completeNewGuide");
			SDKEvent(sdkEventKey.tutorial_completion);
			break;
		}
		case "first_recharge": {
			Log.d(TAG, "onEvent: first_charge");
			SDKEvent(sdkEventKey.first_charge);
			break;
		}
		case "onClickOpenSDKUserCenter": {
			Log.d(TAG, "onEvent: onClickOpenSDKUserCenter");
			openUserCenter();
			break;
		}
		case "onClickOpenSDKCustomerService": {
			Log.d(TAG, "onEvent: onClickOpenSDKCustomerService");
			openCustomerService();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 玩家数据
	 */
	class PlayerData {
		/**
		 * Fields stay null or zero until the game sends data, so an early role carries empty
		 * values.
		 */
		public String ID;
		public String Name;
		public long CreateTime;
		public int Sex;
		public String Vip;
		public String Level;
		
		public int Power;
		/** 元宝 */
		public int SpecialMoney;
		public int PartyID;
		public String PartyName;
		public int TitleID;
		public String TitleName;
		
		public String ServerID;
		public String ServerName;
	}
	
	/**
	 * Only the first name is used, by updateBalanceData.
	 */
	String[] balanceNames = {"元宝","金币","木材","粮草","石料","铁矿"};
	class BalanceData {
		public String Num;
		public int ID;
		public String Name;
	}
	
	private PlayerData mPlayerData = new PlayerData();
	private BalanceData balanceData = new BalanceData();

	/**
	 * Product entries from the latest GetProductsInfo request; onQuerySuccess adds localPrice to
	 * these same objects.
	 */
	private List<JSONObject> productList = new ArrayList<JSONObject>();

	@Override
	public void loadData(String type, String data) {
		// Any other type ends immediately with a null result.
		if ("GetProductsInfo".equals(type)) {
			try {
				productList.clear();

				Log.d(TAG, String.format("获取内购商品信息:%s", data));

				ArrayList<String> productIdList = new ArrayList<String>();
				HashSet<String> productIdSet = new HashSet<String>();
				
				JSONArray products = new JSONArray(data);
				for (int i = 0; i < products.length(); i++) {
					JSONObject productInfo = products.getJSONObject(i);
					//产品的id(配置表)
					String productId = productInfo.optString("productId", null);
					//商品ID
					int itemId = productInfo.optInt("id", 0);
					// Entries without a non-empty productId or a non-zero id are dropped.
					if (productId != null && productId.length() > 0 && itemId != 0)
					{
						Log.d(TAG, String.format("查询商品信息:itemId=%d, productId=%s", itemId, productId));
						//商品(productInfo)的productId 用于查询本地货币价格信息
						
						//不要重复获取；
						productList.add(productInfo);
						// Duplicate product ids are queried once but every entry is kept: items 1
						// and 2 both using product p lead to one query, and both later receive p's
						// price.
						if (productIdSet.add(productId)) {
							productIdList.add(productId);	
						}
						
					}

				}

				//根据productIdList集合不为空才掉getProductList
				if (productIdList.size() > 0)
				{
					// The return skips the null completion below; the result arrives later through
					// onQuerySuccess or onQueryFail on this object.
					ULUManager.getInstance().getProductList(productIdList, this);
					return;
				}

			} catch (Exception ex) {
				// Bad JSON ends in the null completion below.
				Log.e(TAG, "loadData failed!", ex);
			}
		}

		onLoadDataComplete(null);
	}

	/**
	 * 查询商品成功的接口
	 *
	 * @param list
	 *            商品信息列表
	 */

	@Override
	public void onQuerySuccess(List<ULUProduct> list) {
		try {
			for (int i = 0; i < list.size(); i++) {
				ULUProduct product = list.get(i);
				// toPlainString gives decimal text with no exponent.
				String price = product.getPayAmount().toPlainString();

				// 用于查询本地货币价格信息
				Log.d(TAG, String.format("商品信息:uluProductId=%s, price=%s", product.getUluProductId(), price));

				// Each SDK product is checked against every stored entry, so all entries sharing
				// an id get the price.
				for (int j = 0; j < productList.size(); j++) {
					JSONObject productInfo = productList.get(j);
					String productId = productInfo.optString("productId", null);					
					if (product.getUluProductId().equals(productId)) {
						productInfo.put("localPrice", price);
					}
				}
			}

			JSONObject root = new JSONObject();

			for (int i = 0; i < productList.size(); i++) {
				JSONObject productInfo = productList.get(i);
				// The result is keyed by item id as text, for example {"1": {..., "localPrice":
				// "120"}}; entries the SDK did not return have no localPrice.
				root.put(String.valueOf(productInfo.optInt("id", 0)), productInfo);
			}

			String result = root.toString();

			Log.d(TAG, String.format("返回内购商品信息:%s", result));

			onLoadDataComplete(result);

		} catch (Exception ex) {
			Log.e(TAG, "onQuerySuccess parse data failed!", ex);
		}
	}

	/**
	 * 查询商品失败的接口
	 * 
	 * @param errorMsg
	 *            错误信息
	 */
	@Override
	public void onQueryFail(String errorMsg) {
		// A failed query completes with null, the same as bad input.
		onLoadDataComplete(null);
	}

	private void updatePlayerData(String[] strings) {
		Log.d(TAG, "updatePlayerData");
		// Fewer than 12 values leaves the previous data in place; numeric fields throw on
		// non-numeric text.
		if(strings.length >= 12)
		{
			mPlayerData.ID = strings[0];
			mPlayerData.Name = strings[1];
			mPlayerData.CreateTime = Long.valueOf(strings[2]);
			mPlayerData.Sex = Integer.valueOf(strings[3]);
			mPlayerData.Vip = strings[4];
			mPlayerData.Level = strings[5];

			mPlayerData.Power = Integer.valueOf(strings[6]);
			mPlayerData.SpecialMoney = Integer.valueOf(strings[7]);
			mPlayerData.PartyID = Integer.valueOf(strings[8]);
			mPlayerData.PartyName = strings[9];
			mPlayerData.TitleID = Integer.valueOf(strings[10]);
			mPlayerData.TitleName = strings[11];
		}
		
		// Logs the stored values whether or not they were just updated.
		Log.d(TAG, "updatePlayerData {ID:"+mPlayerData.ID+", Name:"+mPlayerData.Name+", CreateTime:"+mPlayerData.CreateTime+
		", Level:"+mPlayerData.Level+",, Power:"+mPlayerData.Power+", SpecialMoney:"+mPlayerData.SpecialMoney+
		", Force:"+mPlayerData.PartyName+", Offical:"+mPlayerData.TitleName);
	}

	private void updateBalanceData(String[] strings) {
		// Fixed id 1001 and the first balance name; only index 0 of the input is read.
		balanceData.ID = 1001;
		balanceData.Name = balanceNames[0];
		balanceData.Num = strings[0];
	}
}
