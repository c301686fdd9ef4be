/*
 * Runs the game's server calls as cloud functions through the Parse SDK and passes the replies on
 * to static methods of JniItf. ParseJob is a singleton that caches the player's record: object ID,
 * name, three scores, two roles and two update times. SaveData fills this cache from each GetData
 * or SetData reply. init must run first. InitData then loads the record, while UpdateScore and
 * GetRank1-3 load it themselves and re-run once mInitDataFlag becomes true. Every public method
 * returns true at once, and its real outcome arrives only through asynchronous callbacks, which
 * log failures through Alert.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Log;

import com.parse.FunctionCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;

public class ParseJob
{
	static private String LOG_TAG = "ParseJob";
    // getInstance() but not new()
    private static ParseJob instance = new ParseJob();
    /**
     * The constructor is private, so the eagerly created static instance is the only one.
     */
    private ParseJob() {}
    public static ParseJob getInstance() { return instance; }
    /**
     * Kept from init and used only as the context for Parse.initialize.
     */
    private Activity mActivity;
    
	/**
	 * Holds the construction time until the first SaveData replaces it with the server's value;
	 * GetRank1 sends it as "Time".
	 */
	protected Date mScore1UpdateTime = new Date();
	/**
	 * Ranks 2 and 3 share this time, just as they share mRole23.
	 */
	protected Date mScore23UpdateTime = new Date();
	/**
	 * Server values cached by SaveData. mScore2 and mScore3 are the bases to which UpdateScore
	 * adds its deltas before sending.
	 */
	protected int mScore1, mScore2, mScore3, mRole1, mRole23;
	/**
	 * Both are empty until InitData sets them. UpdateScore and the GetRank methods send them to
	 * GetData while the cache is unloaded, so InitData should come first.
	 */
	protected String mID = "", mName = "";
	/**
	 * Only SaveData sets this, and no code shown here resets it, so it turns true on the first
	 * successful GetData or SetData reply.
	 */
	protected boolean mInitDataFlag = false;
	/**
	 * Buffer for UpdateScore calls made before the cache loads. mTemp2 and mTemp3 add up deltas,
	 * while mTemp1 and mTemp4 keep only the latest value.
	 */
	protected int mTemp1=0, mTemp2=0, mTemp3=0, mTemp4=0;
    
	/**
	 * Overwrites mID with the server object ID. Every later "ID" parameter is therefore that
	 * object ID, not the ID passed to InitData.
	 */
	protected void SaveData(ParseObject Data)
	{
		mID = Data.getObjectId();
		mName = Data.getString("Name");
		mScore1 = Data.getNumber("Score1").intValue();
		mScore2 = Data.getNumber("Score2").intValue();
		mScore3 = Data.getNumber("Score3").intValue();
		mRole1 = Data.getNumber("Role1").intValue();
		mRole23 = Data.getNumber("Role23").intValue();
		mScore1UpdateTime = Data.getDate("Score1Update");
		mScore23UpdateTime = Data.getDate("Score23Update");
		mInitDataFlag = true;
		
		// Runs on every successful GetData or SetData reply, not only the first, so JniItf
		// receives the ID and name again after each score update.
		JniItf.J2CGetData(mID, mName);
	}

    /**
     * Only logs at error level. Callers that need to react must act in the callback themselves, as
     * the GetRank and GetFriendData paths do.
     */
    protected void Alert(String oErrorString_)
    {	//log
        Log.e(LOG_TAG,oErrorString_);
    }
    
    public void init(Activity activity)
    {
    	mActivity = activity;
    	// Must run before any ParseCloud call in this class.
    	Parse.initialize(mActivity, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
    }
    
	/**
	 * Sets ID and Name at once so GetData calls from other methods carry them even before this
	 * reply arrives. A failed fetch is only logged, and the caller still gets true.
	 */
	public boolean InitData(String ID, String Name)
	{
		mID = ID;
		mName = Name;
		
		HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("ID", ID);
	    params.put("Name", Name);
	    ParseCloud.callFunctionInBackground("GetData", params, new FunctionCallback<ParseObject>()
	    {
			@Override
			public void done(ParseObject Data, ParseException e) {
				if (e == null)
				{
					SaveData(Data);
				}
				else
				{
					Alert("InitData Fail:"+e.toString());
				}
			}
	    });
	    
	    return true;
	}
	
	/**
	 * Score1 and Role are absolute values, while AddScore2 and AddScore3 are deltas added to the
	 * cached totals.
	 */
	public boolean UpdateScore(int Score1, int AddScore2, int AddScore3, int Role)
	{
	    if ( ! mInitDataFlag ) {
			HashMap<String, Object> params = new HashMap<String, Object>();
		    params.put("ID", mID);
		    params.put("Name", mName);
		    
		    // Example: two calls before loading, with AddScore2 of 5 and then 3, leave mTemp2 at
		    // 8. Each call also starts its own GetData request.
		    mTemp1 = Score1;
		    mTemp2 += AddScore2;
		    mTemp3 += AddScore3;
		    mTemp4 = Role;
		    
		    ParseCloud.callFunctionInBackground("GetData", params, new FunctionCallback<ParseObject>()
		    {
				@Override
				public void done(ParseObject Data, ParseException e) {
					if (e == null)
					{
						SaveData(Data);
						// mInitDataFlag is now true, so this re-entry takes the SetData path below
						// with the buffered values.
						UpdateScore(mTemp1, mTemp2, mTemp3, mTemp4);
						
						// The re-entry has already read the buffers into its SetData parameters,
						// so clearing them here keeps the deltas from being sent twice.
						mTemp2 = 0;
						mTemp3 = 0;
					}
					else
					{
						Alert("InitData Fail:"+e.toString());
					}
				}
		    });
		    return true;
	    }
		
		// Example: with cached mScore2 of 40 and AddScore2 of 5, the server receives Score2 = 45.
		HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("ID", mID);
	    params.put("Score1", Score1);
	    params.put("Score2", mScore2+AddScore2);
	    params.put("Score3", mScore3+AddScore3);
	    params.put("Role", Role);
	    ParseCloud.callFunctionInBackground("SetData", params, new FunctionCallback<ParseObject>()
	    {
			@Override
			public void done(ParseObject Data, ParseException e) {
				// The reply refreshes the cache, so the next delta is added to the server's new
				// total rather than the old one.
				if (e == null) SaveData(Data);
				else 
				{
					Alert("UpdateScore Fail:"+e.toString());
				}
			}
	    });
	    return true;
	}
	
	/**
	 * Chains three requests: GetData if the cache is empty, then GetRank1 with the cached score
	 * and time, then GetList1. Each outcome ends in exactly one J2CGetListFinish(1).
	 */
	public boolean GetRank1()
	{
	    if ( ! mInitDataFlag )
	    {
	    	HashMap<String, Object> params = new HashMap<String, Object>();
		    params.put("ID", mID);
		    params.put("Name", mName);
		    ParseCloud.callFunctionInBackground("GetData", params, new FunctionCallback<ParseObject>()
		    {
				@Override
				public void done(ParseObject Data, ParseException e) 
				{
					if (e == null) 
					{
						SaveData(Data);
						// SaveData has set the flag, so this second pass goes straight to the rank
						// request.
						GetRank1();
					}
					else
					{
						Alert("InitData Fail:"+e.toString());
	            		  // Tells the listener the list is finished even though no rank or entries
	            		  // were sent.
	            		  JniItf.J2CGetListFinish(1);
					}
				}
		    });
	    }
	    else
	    {
	    	HashMap<String, Object> params = new HashMap<String, Object>();
		    params.put("Score", mScore1);
		    params.put("Time", mScore1UpdateTime);
		    
	    	ParseCloud.callFunctionInBackground("GetRank1", params, new FunctionCallback<Integer>()
	    	{
	    		@Override
	    		public void done(final Integer Rank, ParseException e) 
	    		{
	    			if (e == null)
	    			{
	            		  // Reports the player's own rank with the cached name, score and role
	            		  // before requesting the top list.
	            		  JniItf.J2CGetRank(1, Rank.intValue(), mName, mScore1, mRole1);
	            		  
	            		  HashMap<String, Object> params = new HashMap<String, Object>();
	            		  // Asks the list function for at most 100 entries; the server decides the
	            		  // order.
	            		  params.put("Limit", 100);
	            		  ParseCloud.callFunctionInBackground("GetList1", params, new FunctionCallback<List<ParseObject>>()
	            	      {
	            			@Override
	            			public void done(List<ParseObject> DataArray, ParseException e) 
	            			{
	            				if (e == null)
	            				{
	            					// Positions are 1-based and follow the order of the returned
	            					// list.
	            					int Count = 1;
	            					for ( ParseObject Data: DataArray )
	            					{
								          JniItf.J2CGetList(1, Count, Data.getString("Name"), Data.getNumber("Score1").intValue(), Data.getNumber("Role1").intValue());

	            						Count++;
	            					}
	            				}
	            				else
	            				{
	            					Alert("GetRank1 Fail:"+e.toString());
	            				}
		            			  // Sent after either outcome of the list request, so the listener
		            			  // always learns when the list is finished.
		            			  JniItf.J2CGetListFinish(1);
	            			}
	            	      });
	            	}
	    			else
	            	{
	            		Alert("GetRank1 Fail:"+e.toString());
	            		  JniItf.J2CGetListFinish(1);
	            	}
	    		}
	    	});
	    }
	    
	    return true;
	}
	
	/**
	 * Works like GetRank1 but uses mScore2, the shared mScore23UpdateTime and mRole23, the rank-2
	 * functions, and the Score2 and Role23 fields. Completion is signalled with 2.
	 */
	public boolean GetRank2()
	{
	    if ( ! mInitDataFlag )
	    {
	    	HashMap<String, Object> params = new HashMap<String, Object>();
		    params.put("ID", mID);
		    params.put("Name", mName);
		    ParseCloud.callFunctionInBackground("GetData", params, new FunctionCallback<ParseObject>()
		    {
				@Override
				public void done(ParseObject Data, ParseException e) {
					if (e == null)
				    {
						SaveData(Data);
				        GetRank2();
				    }
				    else
				    {
				    	Alert("InitData Fail:"+e.toString());
	            		  JniItf.J2CGetListFinish(2);
				    }
				}
		    });
	    }
	    else
	    {
	    	HashMap<String, Object> params = new HashMap<String, Object>();
		    params.put("Score", mScore2);
		    params.put("Time", mScore23UpdateTime);
		    
	    	ParseCloud.callFunctionInBackground("GetRank2", params, new FunctionCallback<Integer>()
	    	{
	    		@Override
	    		public void done(final Integer Rank, ParseException e) 
	    		{
	    			if (e == null)
	            	{
	            		  JniItf.J2CGetRank(2, Rank.intValue(), mName, mScore2, mRole23);
	            		  
	            		  HashMap<String, Object> params = new HashMap<String, Object>();
	            		  params.put("Limit", 100);
	            		  ParseCloud.callFunctionInBackground("GetList2", params, new FunctionCallback<List<ParseObject>>()
	            	      {
	                			@Override
	            			public void done(List<ParseObject> DataArray, ParseException e) 
	                			{
	            				if (e == null)
	            				{
	            					int Count = 1;
	            					for ( ParseObject Data: DataArray )
	            					{
								          JniItf.J2CGetList(2, Count, Data.getString("Name"), Data.getNumber("Score2").intValue(), Data.getNumber("Role23").intValue());

	            						Count++;
	            					}
	            				}
	            				else
	            				{
	            					Alert("GetRank2 Fail:"+e.toString());
	            				}
		            			  JniItf.J2CGetListFinish(2);
	            			}
	            	      });
	            	}
	    			else
	            	{
	            		Alert("GetRank2 Fail:"+e.toString());
	            		  JniItf.J2CGetListFinish(2);
	            	}
	    		}
	    	});
	    }
	    
	    return true;
	}
	
	/**
	 * Works like GetRank1 but uses mScore3, mScore23UpdateTime and mRole23, the rank-3 functions,
	 * and the Score3 and Role23 fields. Completion is signalled with 3.
	 */
	public boolean GetRank3()
	{
	    if ( ! mInitDataFlag )
	    {
	    	HashMap<String, Object> params = new HashMap<String, Object>();
		    params.put("ID", mID);
		    params.put("Name", mName);
		    ParseCloud.callFunctionInBackground("GetData", params, new FunctionCallback<ParseObject>()
		    {
				@Override
				public void done(ParseObject Data, ParseException e) {
					if (e == null)
				    {
						SaveData(Data);
				        GetRank3();
				    }
				    else
				    {
				    	Alert("InitData Fail:"+e.toString());
	            		  JniItf.J2CGetListFinish(3);
				    }
				}
		    });
	    }
	    else
	    {
	    	HashMap<String, Object> params = new HashMap<String, Object>();
		    params.put("Score", mScore3);
		    params.put("Time", mScore23UpdateTime);
		    
	    	ParseCloud.callFunctionInBackground("GetRank3", params, new FunctionCallback<Integer>()
	    	{
	    		@Override
	    		public void done(final Integer Rank, ParseException e) 
	    		{
	    			if (e == null)
	            	{
	            		  JniItf.J2CGetRank(3, Rank.intValue(), mName, mScore3, mRole23);
	            		  
	            		  HashMap<String, Object> params = new HashMap<String, Object>();
	            		  params.put("Limit", 100);
	            		  ParseCloud.callFunctionInBackground("GetList3", params, new FunctionCallback<List<ParseObject>>()
	            	      {
	            			@Override
	            			public void done(List<ParseObject> DataArray, ParseException e) 
	            			{
	            				if (e == null)
	            				{
	            					int Count = 1;
	            					for ( ParseObject Data: DataArray )
	            					{
								          JniItf.J2CGetList(3, Count, Data.getString("Name"), Data.getNumber("Score3").intValue(), Data.getNumber("Role23").intValue());

	            						Count++;
	            					}
	            				}
	            				else
	            				{
	            					Alert("GetRank3 Fail:"+e.toString());
	            				}
		            			  JniItf.J2CGetListFinish(3);
	            			}
	            	      });
	            	}
	    			else
	            	{
	            		Alert("GetRank3 Fail:"+e.toString());
	            		  JniItf.J2CGetListFinish(3);
	            	}
	    		}
	    	});
	    }
	    
	    return true;
	}
	
	/**
	 * Sends the given ID to fbLink and passes the returned record to JniItf. The cached score
	 * fields stay untouched.
	 */
	public boolean FBLink(String oFBID_)
	{
	    HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("fbID", oFBID_);
	    ParseCloud.callFunctionInBackground("fbLink", params, new FunctionCallback<ParseObject>()
	    {
			@Override
			public void done(ParseObject pRtn, ParseException e)
			{
				if( e == null )
			    {
				      // Passes 32 values in a fixed order: object ID, name, six economy fields,
				      // rankingOID, four roles and nineteen achievements. The order must match the
				      // parameter order of J2CFBLinkResponse.
				      JniItf.J2CFBLinkResponse(
				      		pRtn.getObjectId(), 
				      		pRtn.getString("playerName"), 
				      		pRtn.getNumber("coin").intValue(),
				      		pRtn.getNumber("diamond").intValue(),
				      		pRtn.getBoolean("consume"),
				      		pRtn.getNumber("destiny").intValue(),
				      		pRtn.getNumber("bestRecord").intValue(),
				      		pRtn.getNumber("friendDiamond").intValue(),
				      		pRtn.getString("rankingOID"),
				      		pRtn.getNumber("role1").intValue(),
				      		pRtn.getNumber("role2").intValue(),
				      		pRtn.getNumber("role3").intValue(),
				      		pRtn.getNumber("role4").intValue(),
				      		pRtn.getNumber("ach1").intValue(),
				      		pRtn.getNumber("ach2").intValue(),
				      		pRtn.getNumber("ach3").intValue(),
				      		pRtn.getNumber("ach4").intValue(),
				      		pRtn.getNumber("ach5").intValue(),
				      		pRtn.getNumber("ach6").intValue(),
				      		pRtn.getNumber("ach7").intValue(),
				      		pRtn.getNumber("ach8").intValue(),
				      		pRtn.getNumber("ach9").intValue(),
				      		pRtn.getNumber("ach10").intValue(),
				      		pRtn.getNumber("ach11").intValue(),
				      		pRtn.getNumber("ach12").intValue(),
				      		pRtn.getNumber("ach13").intValue(),
				      		pRtn.getNumber("ach14").intValue(),
				      		pRtn.getNumber("ach15").intValue(),
				      		pRtn.getNumber("ach16").intValue(),
				      		pRtn.getNumber("ach17").intValue(),
				      		pRtn.getNumber("ach18").intValue(),
				      		pRtn.getNumber("ach19").intValue()
				      		);
			    }
			    else
			    {
			    	Alert("FBLink Fail:"+e.toString());
			    }
			}
	    });
	    
	    return true;
	}
	
	/**
	 * Sends the full player record under the field names that FBLink reads back, except that the
	 * object ID is sent as "oID". The Integer reply is ignored, and only an error is logged.
	 */
	public boolean UploadData(String oOID_,
			  String oPlayerName_, 
			  int iCoin_, 
			  int iDiamond_,
			  boolean bConsume_,
			  int iDestiny_,
			  int iBestRecord_,
			  int iFriendDiamond_,
			  String oRankingOID_,
			  int iRole1_,
			  int iRole2_,
			  int iRole3_,
			  int iRole4_,
			  int iAch1_, 
			  int iAch2_, 
			  int iAch3_,
			  int iAch4_,
			  int iAch5_,
			  int iAch6_,
			  int iAch7_,
			  int iAch8_,
			  int iAch9_,
			  int iAch10_,
			  int iAch11_,
			  int iAch12_,
			  int iAch13_,
			  int iAch14_,
			  int iAch15_,
			  int iAch16_,
			  int iAch17_,
			  int iAch18_,
			  int iAch19_
			  )
	{
	    HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("oID", oOID_);
	    params.put("playerName", oPlayerName_);
	    params.put("coin", iCoin_);
	    params.put("diamond", iDiamond_);
	    params.put("consume", bConsume_);
	    params.put("destiny", iDestiny_);
	    params.put("bestRecord", iBestRecord_);
	    params.put("friendDiamond", iFriendDiamond_);
	    params.put("rankingOID", oRankingOID_);
	    params.put("role1", iRole1_);
	    params.put("role2", iRole2_);
	    params.put("role3", iRole3_);
	    params.put("role4", iRole4_);
	    params.put("ach1", iAch1_);
	    params.put("ach2", iAch2_);
	    params.put("ach3", iAch3_);
	    params.put("ach4", iAch4_);
	    params.put("ach5", iAch5_);
	    params.put("ach6", iAch6_);
	    params.put("ach7", iAch7_);
	    params.put("ach8", iAch8_);
	    params.put("ach9", iAch9_);
	    params.put("ach10", iAch10_);
	    params.put("ach11", iAch11_);
	    params.put("ach12", iAch12_);
	    params.put("ach13", iAch13_);
	    params.put("ach14", iAch14_);
	    params.put("ach15", iAch15_);
	    params.put("ach16", iAch16_);
	    params.put("ach17", iAch17_);
	    params.put("ach18", iAch18_);
	    params.put("ach19", iAch19_);
	    
	    ParseCloud.callFunctionInBackground("uploadData", params, new FunctionCallback<Integer>()
	    {
			@Override
			public void done(Integer result, ParseException e)
			{
				if( e != null )
			    {
					Alert("UploadData Fail:"+e.toString());
			    }
			}
	    });
	    
	    return true;
	}
	
	public boolean GetFriendData(String oData_)
	{
		// Example: "a;b;" splits into ["a", "b"], because String.split drops trailing empty
		// strings.
		String[] oFriendID_ = oData_.split(";");
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		JSONArray oFriendIDArray_ = new JSONArray();
		int iCount_ = 0;
		for(String s:oFriendID_)
		{
			// The index always equals the current size, so each ID is appended in its original
			// order.
			oFriendIDArray_.add(iCount_, s);
			iCount_++;
		}
		params.put("fbID", oFriendIDArray_);
	    
	    ParseCloud.callFunctionInBackground("getFriendData", params, new FunctionCallback<List<ParseObject>>()
	    {
			@Override
			public void done(
					List<ParseObject> dataArray, ParseException e)
			{
				if(e == null)
				{
					// Sends one response per returned record, then one finish call.
					for(ParseObject Data:dataArray)
					{
						  JniItf.J2CGetFriendDataResponse(
					      		Data.getString("fbID"), 
					      		Data.getString("playerName"), 
					      		Data.getNumber("bestRecord").intValue()
					      		);
					}
					
					  JniItf.J2CGetFriendDataFinishResponse();
				}
				else
				{
					  // The finish call also comes on failure, so the caller stops waiting even
					  // when no records arrive.
					  JniItf.J2CGetFriendDataFinishResponse();
					Alert("GetFriendData Fail:"+e.toString());
				}
			}
	    });
	    
	    return true;
	}
	
	/**
	 * Fire-and-forget: the Integer reply is discarded, and only a failure is logged.
	 */
	public boolean LogDeposit(int iValue_)
	{
	    HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("value", iValue_);
	    
	    ParseCloud.callFunctionInBackground("logDeposit", params, new FunctionCallback<Integer>()
	    {
			@Override
			public void done(Integer result, ParseException e)
			{
				if( e != null )
				{
					Alert("LogDeposit Fail:"+e.toString());
				}
			}
	    });
	    
	    return true;
	}
	
	public boolean LogConsume(int iRoleID_)
	{
	    HashMap<String, Object> params = new HashMap<String, Object>();
	    params.put("roleID", iRoleID_);
	    
	    // Also fire-and-forget: the reply is discarded, and only errors reach the log.
	    ParseCloud.callFunctionInBackground("LogConsume", params, new FunctionCallback<Integer>()
	    {
			@Override
			public void done(Integer result, ParseException e)
			{
				if( e != null )
				{
					Alert("LogConsume Fail:"+e.toString());
				}
			}
	    });
	    
	    return true;
	}
}
