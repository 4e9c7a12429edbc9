/*
 * Picks one vocabulary word to show, either from the user's own word bank kept in shared
 * preferences or from the word_eng table of a SQLite dictionary filtered by level switches, using
 * the current millisecond as a cheap random source. Each pick first rebuilds the static
 * wordnodelist from the MyWordBank preference, then builds the level filter with
 * getSqlWhereString, and turns cursor rows into WordInfo objects with GetWordInfo. Dictionary
 * picks step past entries listed in the BlackWordBank preference, wrapping to the first row if
 * needed. The same class also posts and cancels the status-bar notification, schedules and cancels
 * a one-shot alarm to AlarmReceiver, and keeps a word-to-pronunciation list in the
 * MyWordBank_prounc preference.
 */
package com.sellato.imdoodle.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.sellato.imdoodle.AlarmReceiver;
import com.sellato.imdoodle.MainActivity;
import com.sellato.imdoodle.R;
import com.sellato.imdoodle.WordInfo;

import java.util.ArrayList;
import java.util.Date;

public class CommonOperation {

	/**
	 * Shared by all callers and rebuilt by updateWordBank on every GetRandomWordFromDB call, so
	 * its contents reflect the preference only as of the latest pick.
	 */
	static ArrayList<WordInfo> wordnodelist = new ArrayList<WordInfo>();
	ArrayList<WordInfo> blackwordnodelist = new ArrayList<WordInfo>();

	/**
	 * Returns the chosen word, or a fresh empty WordInfo when the personal bank is off or empty
	 * and no level is enabled, or when the level query returns no rows.
	 */
	public static WordInfo GetRandomWordFromDB(Context context) {
		
		WordInfo mywordinfo = new WordInfo();
		
		SharedPreferences settings = context.getSharedPreferences("imdoodle_Preference", Context.MODE_PRIVATE);
		
		boolean bGotMyWordBank = false;

		// A missing mywordbank key counts as enabled.
		if ( settings.getBoolean("mywordbank", true) )
		{
			// Re-parsed on every call so edits to the MyWordBank preference take effect on the
			// next pick without a restart.
			updateWordBank(context,settings);
			
	
			// only when currently has word
			if ( CommonOperation.wordnodelist.size() > 0 )
			{
				// pick a word by the current time
				long now = (new Date()).getTime();
				
				// The modulo runs on the long before the cast, so the result is always below the
				// list size and fits in an int; for example now = 1,000,000,007 with 5 words gives
				// index 2.
				int index = (int) (now % CommonOperation.wordnodelist.size());
							
				mywordinfo = CommonOperation.wordnodelist.get(index);

				bGotMyWordBank = true;
			}

		}

	    // An empty string means no level switch is on, so the dictionary cannot supply a word.
	    String sqlwhere = getSqlWhereString(context);
	
	    if ( sqlwhere.equals("") && bGotMyWordBank )
	    {
	    	// do nothing since the MyWordBank word is used
	    }
	    else if ( sqlwhere.equals("") && !bGotMyWordBank )
		{
			  // mywordinfo is still the empty WordInfo created at the top, and that is what gets
			  // returned.
			  Toast.makeText( context, "我的單字庫目前沒有單字可供顯示", Toast.LENGTH_SHORT).show();
		}
	    else if ( !sqlwhere.equals("") && bGotMyWordBank )
	    {
	    	// use the time to decide using dictionary word bank or the user's word bank
	    	
	    	long now = (new Date()).getTime();
			// When the millisecond is a multiple of 3, about one call in three, the personal-bank
			// word already stored in mywordinfo is kept; otherwise a dictionary word replaces it.
			if ( ( now % 3 ) == 0 )
			{
				// get word info from the user's word bank

		    	
			}
			else
			{
				// get the word info from dictionary database
				WordInfo wordinfo = new WordInfo();
			    boolean bgotblack = false;
			    		
			    // The database file is located from the path constants on MainActivity and is
			    // opened fresh for this one query.
			    SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(MainActivity.DB_PATH + MainActivity.DB_NAME_DST, null);
			    
			    // sqlwhere already starts with "where ", so plain concatenation yields the full
			    // query.
			    String sqlstring = "select * from word_eng " + sqlwhere;
			    
				Cursor cursor = database.rawQuery(sqlstring, null);

			    if (cursor.getCount() > 0 )
				{
			    	// The cursor starts before the first row, so this step lands on row 0 and the
			    	// loop below advances it exactly index rows.
			    	cursor.moveToNext(); 
			    			
			    	// get the current millisecond
				    Date date = new Date();
				    // With 40 matching rows and now2 = 1,000,123 the index is 1,000,123 % 40 = 3,
				    // so the fourth row is picked.
				    long now2 = date.getTime();
				    
				    // get the database count then calculate the random index
				    int index = (int) (now2 % cursor.getCount());
				    
				    // search the target index row
				    for (int d=0; d<index; d++)
				    	cursor.moveToNext();
				    
					String mywordbank ;
					// Blacklisted entries are stored as groups of three ●-separated tokens; only
					// the first two of each group, word and desc, are compared below.
					mywordbank = settings.getString("BlackWordBank", "");
					
					// An empty preference splits into a single empty token, so the tokens.length >
					// 1 test below skips the blacklist check entirely.
					String tokens[] = mywordbank.split("●");
					
					// Used as the answer when no blacklist exists.
					wordinfo = CommonOperation.GetWordInfo(cursor);
				    	
				    // Scans forward from the picked row towards the last row and stops at the
				    // first row that is not blacklisted.
				    if ( tokens.length > 1 )
				    {
				       	// if this word is in the black bank then find the nearest word
				    	for (int a=0; a<cursor.getCount()-index; a++)
				    	{
				    		// get the result and put it into the wordinfo
				    		wordinfo = CommonOperation.GetWordInfo(cursor);
				    		
				    		bgotblack = false;
				    		
				    		// compare the fetch word and desc with the black words bank string
				    		
				    		for (int s=0; s<tokens.length; s=s+3)
				    		{
				    			if ( tokens.length > 1 )
								{
					    			// A row counts as blacklisted only when both word and desc
					    			// match; type is ignored.
					    			if ( wordinfo.word.equals(tokens[s]) && wordinfo.desc.equals(tokens[s+1])  )
					    			{
					    				bgotblack = true;
					    				break;
					    			}
								}
				    		}
				    		
				    		// A blacklisted row is skipped by advancing one row and checking again
				    		// on the next pass.
				    		if ( bgotblack )
				    		{
					    		// move to the next row
				    			cursor.moveToNext();
				    		}
				    		else
				    			break;
				    	}
				    	
				    	// if still got black then search again
				       	if ( bgotblack )
				    	{
				    		// Wrap-around pass over rows 0 to index-1. If every row is
				    		// blacklisted, wordinfo ends up holding the last row checked.
				    		cursor.moveToFirst();
				    		
				    		// continue to find
				    		for (int k=0; k<index ; k++)
				    		{
					    		// get the result and put it into the wordinfo
					    		wordinfo = CommonOperation.GetWordInfo(cursor);
					    		
					    		bgotblack = false;
					    		
					    		// compare the fetch word and desc with the black words bank string
					    		
					    		for (int s=0; s<tokens.length; s=s+3)
					    		{
						    		if ( tokens.length > 1 )
									{
						    			if ( wordinfo.word.equals(tokens[s]) && wordinfo.desc.equals(tokens[s+1])  )
						    			{
						    				bgotblack = true;
						    				break;
						    			}
									}
					    		}
					    		
					    		if ( bgotblack )
					    		{
					    			cursor.moveToNext();
					    		}
					    		else
					    			break;
				    		}
				    	}
				    }
				}
			    
				cursor.close();
				database.close();
				// Cursor and database are closed before the result is handed back; with zero rows
				// wordinfo is still an empty WordInfo.
				mywordinfo = wordinfo;
			}
	    }
	    else if ( !sqlwhere.equals("") && !bGotMyWordBank )
	    {	    		
	    	// Same dictionary pick as the branch above, used when the personal bank is off or has
	    	// no words but at least one level is enabled.
	    	WordInfo wordinfo = new WordInfo();
		    boolean bgotblack = false;
		    		
		    SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(MainActivity.DB_PATH + MainActivity.DB_NAME_DST, null);
		    
		    String sqlstring = "select * from word_eng " + sqlwhere;
		    
			Cursor cursor = database.rawQuery(sqlstring, null);
			
		    if (cursor.getCount() > 0 )
			{
		    	// Moves from before-first onto row 0, so the loop below lands exactly on row
		    	// index.
		    	cursor.moveToNext(); 
		    			
		    	// get the current millisecond
			    Date date = new Date();
			    long now = date.getTime();
			    
			    // get the database count then calculate the random index
			    int index = (int) (now % cursor.getCount());
			    
			    // search the target index row
			    for (int d=0; d<index; d++)
			    	cursor.moveToNext();
			    
				String mywordbank ;
				mywordbank = settings.getString("BlackWordBank", "");
				
				// As above, an empty BlackWordBank yields one token and turns the blacklist checks
				// off.
				String tokens[] = mywordbank.split("●");
				
				wordinfo = CommonOperation.GetWordInfo(cursor);
			    	
			    if ( tokens.length > 1 )
			    {
			       	// if this word is in the black bank then find the nearest word
			    	for (int a=0; a<cursor.getCount()-index; a++)
			    	{
			    		// get the result and put it into the wordinfo
			    		wordinfo = CommonOperation.GetWordInfo(cursor);
			    		
			    		bgotblack = false;
			    		
			    		// compare the fetch word and desc with the black words bank string
			    		
			    		for (int s=0; s<tokens.length; s=s+3)
			    		{
			    			if ( tokens.length > 1 )
							{
				    			if ( wordinfo.word.equals(tokens[s]) && wordinfo.desc.equals(tokens[s+1])  )
				    			{
				    				bgotblack = true;
				    				break;
				    			}
							}
			    		}
			    		
			    		if ( bgotblack )
			    		{
				    		// move to the next row
			    			cursor.moveToNext();
			    		}
			    		else
			    			break;
			    	}
			    	
			    	// if still got black then search again
			       	if ( bgotblack )
			    	{
			    		// Restarts at row 0 and checks rows before the original index when every
			    		// later row was blacklisted.
			    		cursor.moveToFirst();
			    		
			    		// continue to find
			    		for (int k=0; k<index ; k++)
			    		{
				    		// get the result and put it into the wordinfo
				    		wordinfo = CommonOperation.GetWordInfo(cursor);
				    		
				    		bgotblack = false;
				    		
				    		// compare the fetch word and desc with the black words bank string
				    		
				    		for (int s=0; s<tokens.length; s=s+3)
				    		{
					    			if ( tokens.length > 1 )
									{
						    			if ( ( wordinfo.word.equals(tokens[s]) && wordinfo.desc.equals(tokens[s+1]) )  )
						    			{
						    				bgotblack = true;
						    				break;
						    			}
									}
				    		}
				    		
				    		if ( bgotblack )
				    		{
				    			cursor.moveToNext();
				    		}
				    		else
				    			break;
			    		}
			    	}
			    }
			}
		    
			// Released before returning the chosen row.
			cursor.close();
			database.close();
			mywordinfo = wordinfo;
	    	
	    }
	    
		return mywordinfo;
	}
	
	/**
	 * Parses the MyWordBank preference into wordnodelist, one WordInfo per word, desc, type
	 * triple.
	 */
	static void updateWordBank(Context context, SharedPreferences settings )
	{
		// updating word bank
		String mywordbank ;
		mywordbank = settings.getString("MyWordBank", "");
		
		String tokens[] = mywordbank.split("●");
		
		// Clearing first keeps entries removed from the preference from lingering. An empty
		// preference splits into one token, which the tokens.length > 1 guard below treats as no
		// words.
		CommonOperation.wordnodelist.clear();
		
		// each entry is stored as word, desc, type
		for (int k=0; k<tokens.length && tokens.length > 1; )
		{
			WordInfo node = new WordInfo();
			node.word = tokens[k]; k++;
			node.desc = tokens[k]; k++;
			// Each pass consumes three tokens, so the stored string is expected to hold complete
			// triples.
			node.type = tokens[k]; k++;	
			
			// get pronunciation from shared preferences
			node.pronunciation = GetPronunciation(context, node.word + node.desc + node.type);

			// The pronunciation lookup key is the three fields joined with no separator, e.g.
			// "run", "to move fast", "v." gives "runto move fastv.".
			CommonOperation.wordnodelist.add(node);
		}

	}
	
	/**
	 * Builds a WHERE clause ORing one level = '...' test per enabled switch, in the fixed order
	 * below. The wordlevel1 and wordlevel2 switches default to on and all others to off, so an
	 * untouched install gives "where level = '全民英檢初級' or level = '全民英檢中級'". It returns "" when no
	 * switch is on.
	 */
	static String getSqlWhereString(Context context)
	{
		
		SharedPreferences settings = context.getSharedPreferences("imdoodle_Preference", Context.MODE_PRIVATE);

	    String sqlwhere = "";
	    
		if ( settings.getBoolean("wordlevel1", true) == true  )
		{
			// == compares references here; it holds only while sqlwhere is still the initial ""
			// literal, which is exactly the case before the first clause is appended.
			if ( sqlwhere == "" )
				sqlwhere += "where ";

			// As the first possible clause it never needs an " or " joiner.
			sqlwhere += "level = '全民英檢初級'";				
		}
		
		if ( settings.getBoolean("wordlevel2", true) == true  )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = '全民英檢中級'";
		}
		
		if ( settings.getBoolean("wordlevel3", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = '全民英檢中高級'";
		}
		
		if ( settings.getBoolean("festival", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = '重要節日'";
		}
		
		if ( settings.getBoolean("frequencyphrase", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = '常用片語'";
		}
		
		if ( settings.getBoolean("toefl", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEFL'";
		}
		
		if ( settings.getBoolean("toeic_1", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-市場、營運情況'";
		}
		
		if ( settings.getBoolean("toeic_2", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-商品'";
		}
		
		if ( settings.getBoolean("toeic_3", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-會議,集會'";
		}
		
		if ( settings.getBoolean("toeic_4", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-常見犯罪'";
		}
		
		if ( settings.getBoolean("toeic_5", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-常見支付方式'";
		}
		
		if ( settings.getBoolean("toeic_6", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-性格的描述'";
		}

		if ( settings.getBoolean("toeic_7", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += "or ";
			
			sqlwhere += "level = 'TOEIC-名詞'";
		}
		
		if ( settings.getBoolean("toeic_8", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-動詞'";
		}
		
		if ( settings.getBoolean("toeic_9", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-形容詞'";
		}
		
		if ( settings.getBoolean("toeic_10", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-商業職業篇'";
		}
		
		if ( settings.getBoolean("toeic_11", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-各行各業'";
		}
		
		if ( settings.getBoolean("toeic_12", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-一般人物篇'";
		}
		
		if ( settings.getBoolean("toeic_13", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-科學論文辭彙匯總'";
		}
		
		if ( settings.getBoolean("toeic_14", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-辦公室事宜'";
		}
		
		if ( settings.getBoolean("toeic_15", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-人事及管理'";
		}
		
		if ( settings.getBoolean("toeic_16", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-業務拓展'";
		}
		
		if ( settings.getBoolean("toeic_17", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-財務及投資'";
		}
		
		if ( settings.getBoolean("toeic_18", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-貿易'";
		}
		
		if ( settings.getBoolean("toeic_19", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-商務會議及談判'";
		}
		
		if ( settings.getBoolean("toeic_20", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-科技及設備'";
		}
		
		if ( settings.getBoolean("toeic_21", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-電腦'";
		}
		
		if ( settings.getBoolean("toeic_22", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-商業書信及廣告'";
		}
		
		if ( settings.getBoolean("toeic_23", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-旅遊'";
		}
		
		if ( settings.getBoolean("toeic_24", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-交通運輸'";
		}
		
		if ( settings.getBoolean("toeic_25", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-購物'";
		}
		
		if ( settings.getBoolean("toeic_26", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-在外就餐'";
		}
		
		if ( settings.getBoolean("toeic_27", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-社交'";
		}
		
		if ( settings.getBoolean("toeic_28", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-娛樂及大眾傳播媒體'";
		}
		
		if ( settings.getBoolean("toeic_29", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-運動及休閒活動'";
		}
		
		if ( settings.getBoolean("toeic_30", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-醫療及保險'";
		}
		
		if ( settings.getBoolean("toeic_31", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-住房'";
		}
		
		if ( settings.getBoolean("toeic_32", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-感覺、情緒、態度及知覺'";
		}
		
		if ( settings.getBoolean("toeic_33", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-其他重要名詞及動詞'";
		}
		
		if ( settings.getBoolean("toeic_34", false) == true )
		{
			if ( sqlwhere == "" )
				sqlwhere += "where ";
			else
				sqlwhere += " or ";
			
			sqlwhere += "level = 'TOEIC-其他重要形容詞及副詞'";
		}
	    
	    return sqlwhere;
	}
	
	/**
	 * Reads columns by position (0 idx, 1 type, 2 word, 3 desc, 4 pronunciation), so it depends on
	 * the column order of word_eng returned by select *. The cursor must already sit on a valid
	 * row.
	 */
	public static WordInfo GetWordInfo(Cursor cursor)
	{
		WordInfo node = new WordInfo();
		
		node.idx = cursor.getString(0);
		node.type = cursor.getString(1);
		node.word = cursor.getString(2);
		node.desc = cursor.getString(3);
		
		// A null pronunciation becomes "" so callers never see null, and a present one is trimmed
		// of surrounding whitespace.
		if ( cursor.getString(4) != null )
		{
			node.pronunciation = cursor.getString(4).trim();
		}
		else
		{
			node.pronunciation = "";
		}
		
		return node;
	}
	
	
	public static void cancelNotification(Context ctx) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notifManager = (NotificationManager) ctx.getSystemService(ns);
		// cancelAll removes every notification this app has posted, not only the one from
		// SetupNotificationBar.
		notifManager.cancelAll();
	}
	
	public static void SetupNotificationBar(Context context)
	{
		// A fixed id means repeated calls replace the existing notification instead of stacking
		// new ones.
		int HELLO_ID = 0;

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		
		// SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
		// starting a second copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent pintent =  PendingIntent.getActivity(context, 999, notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		// Auto-cancel removes the notification once the user taps it and MainActivity opens.
		Notification notification = builder.setContentIntent(pintent)
			       .setSmallIcon(R.drawable.ic_launcher).setTicker("服務啟動中，可點選進入設定頁面").setWhen(System.currentTimeMillis())
			       .setAutoCancel(true).setContentTitle("漂浮塗鴉")
			       .setContentText("服務啟動中，可點選進入設定頁面.").build();

		mNotificationManager.notify(HELLO_ID, notification);
		
	}
	
	public static void CancelAlarm(Context context){
		Intent intent = new Intent(context, AlarmReceiver.class);
		// Request code 1, the AlarmReceiver target and the one-shot flag match SetAlarm, so this
		// resolves to the same PendingIntent and cancels the pending alarm. Extras play no part in
		// that match.
		PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
		// Cancelling the PendingIntent itself also invalidates it, so it cannot be sent again
		// after the alarm is removed.
		pi.cancel();
	}
	
	/**
	 * The MyWordBank_prounc preference holds key●pronunciation● pairs. Every pair whose key equals
	 * word is cut out by replacing its exact text with "", e.g. "cat●kat●dog●dɔg●" minus "dog"
	 * becomes "cat●kat●".
	 */
	public static void DeletePronunciation(Context context, String word)
	{
		SharedPreferences settings = 
				context.getSharedPreferences("imdoodle_Preference", Context.MODE_PRIVATE);
		
		String saved_pronunciation = settings.getString("MyWordBank_prounc", "");
		String[] tokens_pronunciation = saved_pronunciation.split("●");
	
		// Steps two tokens at a time; i+1 < length keeps a trailing unpaired token from being
		// read.
		for(int i = 0; i+1 < tokens_pronunciation.length;i+=2)
		{
			String key = tokens_pronunciation[i];

			if(key.equals(word))
			{
				String foundstring = tokens_pronunciation[i] + "●" +
						tokens_pronunciation[i+1] + "●";
				
				saved_pronunciation = saved_pronunciation.replace(foundstring, "");
			}
		}
		
		// commit writes synchronously, so a following GetPronunciation sees the change.
		settings.edit().putString("MyWordBank_prounc", saved_pronunciation).commit();
		
	}
	
	/**
	 * Replaces a word's pronunciation by removing its first existing pair and appending the new
	 * one at the end. Starting from "cat●kat●dog●dɔg●", adding cat with kæt gives
	 * "dog●dɔg●cat●kæt●".
	 */
	public static void AddPronunciation(Context context, String word, String pronunciation) {
		
		SharedPreferences settings = 
				context.getSharedPreferences("imdoodle_Preference", Context.MODE_PRIVATE);
		
		String saved_pronunciation = settings.getString("MyWordBank_prounc", "");
		String[] tokens_pronunciation = saved_pronunciation.split("●");
		String foundstring = "";
		for(int i = 0; i+1 < tokens_pronunciation.length;i+=2)
		{
			String key = tokens_pronunciation[i];

			if(key.equals(word))
			{

				foundstring = tokens_pronunciation[i] + "●" +
						tokens_pronunciation[i+1] + "●";
				break;
			}
			
		}
		
		// When no pair matched, foundstring stays "", and replacing "" with "" leaves the string
		// unchanged.
		saved_pronunciation = saved_pronunciation.replace(foundstring, "");
		String string2save = word + "●" + pronunciation + "●";
		
		saved_pronunciation =saved_pronunciation + string2save;
		
		settings.edit().putString("MyWordBank_prounc", saved_pronunciation).commit();
		
	}
	
	/**
	 * Returns the pronunciation from the first pair whose key equals word, or "" when there is no
	 * match or the preference is empty. updateWordBank passes the joined word, desc and type as
	 * the key.
	 */
	public static String GetPronunciation(Context context, String word)
	{
		SharedPreferences settings = 
				context.getSharedPreferences("imdoodle_Preference", Context.MODE_PRIVATE);
		
		String saved_pronunciation = settings.getString("MyWordBank_prounc", "");
		String[] tokens_pronunciation = saved_pronunciation.split("●");
		String foundstring = "";
		
		for(int i = 0; i+1 < tokens_pronunciation.length;i+=2)
		{
			String key = tokens_pronunciation[i];

			if(key.equals(word))
			{
				foundstring = tokens_pronunciation[i+1];
				break;
			}
		}
		
		return foundstring;
		
	}
	
	
	
	public static void SetAlarm(Context context, long ms){
		
		// Wall-clock target time; for example ms = 60000 schedules the broadcast one minute from
		// now.
		long alarmtime = new Date().getTime() + ms;
		Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("msg", "alarm_com.sellato.imdoodle");

        // Request code 1 and the AlarmReceiver target are what CancelAlarm rebuilds to find and
        // cancel this alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 1, intent,
        		PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at the wall-clock time and wakes the device if it is asleep.
        am.set(AlarmManager.RTC_WAKEUP, alarmtime, sender);
		
	}
}
