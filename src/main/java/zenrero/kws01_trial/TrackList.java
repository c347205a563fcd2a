/*
 * Holds the player's shared state: track titles read one per line from the tracklist.txt asset, a
 * 1-based current track number and a playback status constant. The constructor loads the titles,
 * raises the error flag if loading fails, and then starts at track 1 in STATUS_INIT. The setters
 * do no range checks, so callers must keep the number between 1 and getMaxNum and use only the
 * STATUS_ values.
 */
package zenrero.kws01_trial;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TrackList {
	public TrackList(Context context)
	{
		//コンテキスト保持
		this.context = context;

		Log.d("kws01_trial","TrackList コンストラクタ");

    	//エラー無しで初期化
		err_flg = false;

		//トラックリストを読み込み変数に格納
		if(!initTracklistData()){
			// The flag is the only failure signal; the caller checks it before using the list.
			err_flg = true;
		}

		status = STATUS_INIT;
		currentNum = 1;//トラックは1から始まる

	}

	public boolean getErrFlg(){
		return err_flg;
	}
	public int getMaxNum(){return max_track_num;};
	public int getCurrentNum(){return currentNum;};
	public void setCurrentNum(int num){currentNum = num;};
	public int getStatus(){return status;};
	public void setStatus(int status){this.status = status;};
	public String getCurrentNumString(boolean name_flg){
		if(name_flg){
			// %1$02d pads to two digits: 3 becomes "03" and 12 stays "12".
			return String.format("%1$02d", currentNum);
		}else{
			return String.valueOf(currentNum);
		}
	};
	public String getCurrentTrackName(){
		if(trackList == null){
			return "";
		}else{
			return trackList.get(currentNum - 1);
		}
	};

	//時間解析用関数
	public String transPlayTime(int time)
	{
		// Splits seconds into minutes and seconds: 125 gives "02:05", and 6,000 gives "100:00",
		// since padding only sets a minimum width.
		int min = time/60;
		int sec = time%60;

		String s_min = String.format("%1$02d", min);
		String s_sec = String.format("%1$02d", sec);
		return s_min + ":" +s_sec;
	}
	//トラックの再生総時間を返す
	public String getTrackTime(MediaPlayer mp){
		return transPlayTime(mp.getDuration()/1000);
	}
	//現在のトラックの再生時間を返す
	public String getPlayingTime(MediaPlayer mp){
		return transPlayTime(mp.getCurrentPosition()/1000);
	}

	//トラックリストテキストファイルオープン
	private boolean initTracklistData(){
		// On a read failure the list may be partly filled, but max_track_num stays 0.
		trackList = new ArrayList<String>();

		//assetsのtracklist.txtを
		//InputStreamReaderをBufferedReaderでラップして読み込む
		BufferedReader buf = null;
		String trackData =null;

		try {
			buf = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open("tracklist.txt")));

			//ファイルを読み込み、ArrayListに格納
			while( (trackData = buf.readLine()) != null){
				// Every line read becomes a track, including blank ones.
				trackList.add(trackData);
			}
			buf.close();

		} catch (Exception e) {
			Toast.makeText(context, "トラックリストファイルの読込に失敗しました", Toast.LENGTH_LONG).show();
			return false;
		}

		//ArrayListに格納したデータ数
    	max_track_num = trackList.size();

    	return true;
	}


	//---------------------------------------------------------
	//プライベート変数
	//---------------------------------------------------------
	private Context 	  context;
	private boolean     err_flg;//異常終了フラグ
	private int           status;//再生状態ステータス
	private int		currentNum;//現在の再生中トラックを示す

	private ArrayList<String>	trackList;//txtファイルのトラックリストを格納するリスト
	private int					max_track_num;//トラックリストファイルの最大数

	//---------------------------------------------------------
	//定数
	//---------------------------------------------------------
	//再生状態STATUS_
	static public final int STATUS_STOP = 0 ;//再生停止中
	static public final int STATUS_PLAY = 1 ;//再生中
	static public final int STATUS_BREAK = 2 ;//ブレーク
	static public final int STATUS_INIT = 3 ;//起動最初

}
