/*
 * Plays MP3 assets one track at a time, with play/pause, previous and next buttons, a seek bar and
 * a Back key prompt. TrackList holds the state these parts share: the 1-based current track number
 * and a status of INIT, STOP, PLAY or BREAK. init() rebuilds the MediaPlayer for the current
 * number. Buttons and track completion change the number or status first and then call init. The
 * activity is also the Runnable that the Handler reposts each second to move the seek bar. Callers
 * remove pending callbacks before posting, so only one update loop runs at a time.
 */
package zenrero.kws01_trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * One object serves as the click, seek bar and completion listener and as the Runnable the handler
 * reposts, so removeCallbacks(this) cancels exactly that update loop.
 */
public class MainActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,Runnable,MediaPlayer.OnCompletionListener
{
	//MediaPlayerオブジェクト
	private MediaPlayer mp;

	//プログレスバー再表示に使う
	private Handler 	handler;

	/**
	 * Created in onCreate before any other method reads it; it holds the track number and play
	 * status that every button, lifecycle and completion handler branches on.
	 */
	private TrackList   trackList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//ボタンのイベント設定
		findViewById(R.id.imgbtn_info).setOnClickListener(this);//インフォ
		findViewById(R.id.imgbtn_play).setOnClickListener(this);//再生/停止
		findViewById(R.id.imgbtn_next).setOnClickListener(this);//次へ
		findViewById(R.id.imgbtn_prev).setOnClickListener(this);//前へ

		//シークバーのイベント設定
		((SeekBar)findViewById(R.id.seekBar1)).setOnSeekBarChangeListener(this);

		//トラックリストオブジェクトの生成
		trackList = new TrackList(this);
		// An unreadable track list closes the activity rather than letting it run with no tracks.
		if(trackList.getErrFlg()){
			finish();
		}

		//変化時に外から内を呼び出すハンドラ
		handler = new Handler();

	}


	//---------------------------------------------------------
	// mp3再生準備
	//---------------------------------------------------------
	private void init(){
		try {
			// Each track gets a fresh player: the previous one is stopped, reset and released so
			// it frees its resources before the next one is created.
			if(mp==null){
				mp = new MediaPlayer();
			}else{
				mp.stop();
				mp.reset();
				mp.release();
				mp = new MediaPlayer();
			}

			AssetFileDescriptor afd;
			// Asset names are the bare track number plus .mp3, so track 3 loads 3.mp3, not 03.mp3,
			// because passing false skips zero-padding.
			afd = getAssets().openFd(trackList.getCurrentNumString(false)+".mp3");
			// The start offset and length are passed because the descriptor points into the
			// packaged asset file rather than at a standalone file.
			mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
			afd.close();
			// prepare() is synchronous, so getDuration below already returns the real length.
			mp.prepare();

			// リスナの設定
			mp.setOnCompletionListener(this);

			// On a track change while playing, the new track starts at once and seek bar updates
			// resume. In STOP or BREAK it stays paused at the start.
			if(trackList.getStatus() == TrackList.STATUS_PLAY){
				//再生中ならすぐに再生を開始する
				Log.d("kws01_trial","再生中なのですぐに再生開始");
				mp.start();
				// Starts the one-second seek bar loop for the new player; callers have already
				// removed the old loop.
				handler.post( this );
			}

		} catch (IOException e) {
			// The return skips the title and seek bar setup, which would query a player with no
			// data.
			Toast.makeText(this, "mp3ファイルの読込に失敗しました", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		//トラックタイトル表示
		TextView track = findViewById(R.id.trackTitletextView);
		// Title and seek bar are reset for the new track. The bar's max is in whole seconds, so a
		// 215,400 ms track gives 215.
		track.setText(trackList.getCurrentTrackName());

	    //シークバーの設定
		SeekBar seek = findViewById(R.id.seekBar1);
		//曲全体の時間（秒）をセットする
        seek.setMax(mp.getDuration()/1000);
        seek.setProgress(0);
	}


	//---------------------------------------------------------
	// ボタンイベント処理
	//---------------------------------------------------------
	@Override
	public void onClick(View view) {

	    switch( view.getId() )
	    {
	    case R.id.imgbtn_info://インフォ
	    	tapInfoBtn();
	    	break;
	    case R.id.imgbtn_play://再生ボタン
	    	tapPlayBtn();
	    	break;
	    case R.id.imgbtn_prev://前へボタン
	    	tapPrevBtn();
	    	break;
	    case R.id.imgbtn_next://次へボタン
	    	tapNextBtn();
	    	break;
	    }
	}

	//---------------------------------------------------------
	// 各ボタンの処理
	//---------------------------------------------------------
	private void tapInfoBtn(){
		Intent intent = new Intent(getApplication(),InfoActivity.class);
		startActivity( intent );
	}

	/**
	 * The button cycles STOP to PLAY, PLAY to BREAK (paused) and BREAK to PLAY, swapping the icon
	 * between stop and play.
	 */
	private void tapPlayBtn(){

		// mp stays null until onStart runs the first init, so taps before then are ignored.
		if(mp == null){
			Log.d("kws01_trial","mp is null");
			return;
		}

		Log.d("kws01_trial","now status "+trackList.getStatus());

		if(trackList.getStatus() == TrackList.STATUS_STOP){
			trackList.setStatus(TrackList.STATUS_PLAY);
			Log.d("kws01_trial","mp play start");
			mp.start();
			// Removing first prevents a second loop, which would move the bar twice per second.
			handler.removeCallbacks( this );
			handler.post( this );
		    ImageButton img = findViewById(R.id.imgbtn_play);
			img.setImageResource(R.drawable.btn_stop);
		}else if(trackList.getStatus() == TrackList.STATUS_PLAY){
			trackList.setStatus(TrackList.STATUS_BREAK);
			Log.d("kws01_trial","mp break");
			// pause() keeps the position, so the BREAK branch below resumes from the same spot.
			mp.pause();
		    ImageButton img = findViewById(R.id.imgbtn_play);
			img.setImageResource(R.drawable.btn_play);
		}else if(trackList.getStatus() == TrackList.STATUS_BREAK){
			trackList.setStatus(TrackList.STATUS_PLAY);
			mp.start();
			handler.removeCallbacks( this );
			handler.post( this );
		    ImageButton img = findViewById(R.id.imgbtn_play);
			img.setImageResource(R.drawable.btn_stop);
		}
	}
	private void tapPrevBtn(){
		if(mp == null){
			return;
		}

		Log.d("kws01_trial","now status "+trackList.getStatus());
		// Rewinds unless the track is already at its start. While playing, the first 1,000 ms
		// count as the start. Otherwise only position 0 does. At 800 ms while playing it moves to
		// the previous track; at 1,500 ms it rewinds to 0.
		if(( trackList.getStatus() != TrackList.STATUS_PLAY && mp.getCurrentPosition()!=0 )
			|| ( trackList.getStatus() == TrackList.STATUS_PLAY && mp.getCurrentPosition()>1000) ){
			//再生位置が先頭でない時はトラックの始めに戻す
			SeekBar seek = findViewById(R.id.seekBar1);
			seek.setProgress(0);
			mp.seekTo(0);

			return;
		}

		//先頭位置にいる時は曲をひとつ戻す
		if(trackList.getCurrentNum()==1){
			//既に先頭トラックになっている場合
			Log.d("kws01_trial","先頭トラックなので何もしない");
			return;
		}else{
			//前トラックに移動する
			trackList.setCurrentNum(trackList.getCurrentNum()-1);
			// Status is unchanged, so init starts the previous track at once if it was playing.
			handler.removeCallbacks( this );
			init();
		}
	}
	private void tapNextBtn(){
		Log.d("kws01_trial","tapNextBtn");
		//現在のトラックが終端のトラックの場合
		if(trackList.getCurrentNum()==trackList.getMaxNum()){
			//トラック1に戻る
			Log.d("kws01_trial","終端トラックなのでトラック1を設定する");
			// Status is kept, so if playing, track 1 starts playing as soon as init runs.
			trackList.setCurrentNum(1);
		}else{
			//次トラックに移動する
			trackList.setCurrentNum(trackList.getCurrentNum()+1);
		}
		// Cancels updates aimed at the old player before init replaces it.
		handler.removeCallbacks( this );
		init();
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only logs; the seek is applied once, on release, in onStopTrackingTouch.
		Log.d("kws01_trial","seekbar changed:"+progress);
	}
	//ドラッグを始めた時
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.d("kws01_trial","seekbar touch");
		//一時的に表示更新を停める
		handler.removeCallbacks( this );
	}
	//ドラッグし終わった時
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.d("kws01_trial","seekbar stop");
		//表示更新を再開させる
		if(trackList.getStatus() == TrackList.STATUS_PLAY){
			// Updates resume only while playing.
			handler.post( this );
		}
		//ドラッグした時の箇所から再生スタート
		// Progress is in seconds, so the seek target is scaled by 1000: 42 becomes 42,000 ms.
		if(mp!=null) mp.seekTo(seekBar.getProgress()*1000);
	}
	//---------------------------------------------------------
	// その他処理
	//---------------------------------------------------------
	//画面表示開始時
	@Override
	protected void onStart()
	{
		super.onStart();
		// The first start only builds the player and enters STOP. Later starts, such as returning
		// from the info screen, restart the update loop that onPause removed, if playing.
		if(trackList.getStatus() == TrackList.STATUS_INIT){
			init();
			trackList.setStatus(TrackList.STATUS_STOP);
		}else if(trackList.getStatus() == TrackList.STATUS_PLAY){
			handler.post( this );
		}
	}

	@Override
	protected void onPause()
	{
		Log.d("kws01_trial","onPause");
		super.onPause();
		// Stops seek bar updates while the screen is hidden; playback itself continues, which
		// background play relies on.
		if(handler!=null) handler.removeCallbacks( this );//ハンドラを停止
	}
	@Override
	protected void onStop()
	{
		Log.d("kws01_trial","onStop");
		super.onStop();
	}
	@Override
	protected void onDestroy()
	{
		Log.d("kws01_trial","onDestroy");
		super.onDestroy();
		// Frees the player on destroy; after this a posted run() would have no player.
		if(mp != null){
			Log.d("kws01_trial","mp release");
			if(mp.isPlaying()) mp.stop();
			mp.release();
			mp = null;
		}
	}


	//プログレスバーを1秒ごとに更新する
	@Override
	public void run()
	{
		// Each pass shows the position in whole seconds, so 42,700 ms sets progress 42, then
		// reposts itself one second later.
		SeekBar seek = findViewById(R.id.seekBar1);
		seek.setProgress(mp.getCurrentPosition()/1000);

		handler.postDelayed( this, 1000 ) ;
	}


		//キー押下時に呼ばれる
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// While playing, Back asks whether to finish or keep playing in the background; in any
    	// other state it finishes, and either way it consumes the key.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		Log.d("kws01_trial","ontap KEYCODE_BACK");
    		// While playing, Back asks whether to finish or keep playing in the background. In any
    		// other state it finishes. Either way it consumes the key.
    		if(trackList.getStatus() == TrackList.STATUS_PLAY){
    			Log.d("kws01_trial","ダイアログ表示");
    			AlertDialog.Builder dialog = new AlertDialog.Builder(this);

    			dialog.setTitle("選択してください");

    			   // ダイアログの設定
    			dialog.setMessage("音声が再生中です、バックグラウンドで再生し続けますか？");
    			// Both buttons share one listener class, which tells them apart by the which code.
    			dialog.setPositiveButton("終了する",new BackKeyDialogClick());
    			dialog.setNegativeButton("再生を続ける", new BackKeyDialogClick());

    			    // ダイアログの表示
    			dialog.show();
    			return true;
    		}else{
    			finish();
    			return true;
    		}
    	}
   	return super.onKeyDown(keyCode, event);
    }
    /**
     * Positive finishes the activity. Negative moves the task to the back, keeping the activity
     * and its player alive.
     */
    class BackKeyDialogClick implements DialogInterface.OnClickListener{
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		switch(which){
    		case DialogInterface.BUTTON_POSITIVE:
    			finish();
    			break;
    		case DialogInterface.BUTTON_NEGATIVE:
    			// onPause then stops seek updates, but mp keeps playing in the background.
    			moveTaskToBack(true);
    			break;
    		}
    	}
    }



    //紐づいたmpが終端まで行った時これが呼ばれる
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Before the last track, tapNextBtn keeps the PLAY status, so init starts the next track
		// right away.
		Log.d("kws01_trial","mp onCompletion");

		//最終トラックでなければ次のトラックへ進む
		if(trackList.getCurrentNum() != trackList.getMaxNum()){
			tapNextBtn();
		}else{
			// The last track ends the album: it stops, and play starts it again.
			trackList.setStatus(TrackList.STATUS_STOP);
			// Stops the update loop and shows the play icon, so the next tap takes the STOP branch
			// and restarts the current, last track.
			handler.removeCallbacks( this );
			((ImageButton)findViewById(R.id.imgbtn_play)).setImageResource(R.drawable.btn_play);
		}
	}

}
