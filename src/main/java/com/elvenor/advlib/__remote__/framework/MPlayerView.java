/*
 * Extends VideoView to play an ad video and report its start, pauses, progress and completion
 * through a VideoReportHelper and the attached AdsObject. Network sources go through a shared
 * local video cache when that cache is ready. Once rendering starts, an info listener calls
 * StartsTicking, which posts a runnable on the view every second. That runnable reads the
 * position, toggles a stalled state that swaps the background between a splash drawable and none,
 * reports each whole second once, and stops playback when an optional duration limit is reached.
 * Background changes go through a static main-looper handler, and the static cache is shared by
 * all instances under one lock.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.clicache.videocache.CPCVideoCache;
import com.elvenor.advlib.__remote__.core.clicache.videocache.VideoCache;
import com.elvenor.advlib.__remote__.core.coreutils.LogMan;
import com.elvenor.advlib.__remote__.core.proto.request.Request;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.core.proto.throwable.NoSuchMaterialException;

import java.util.ArrayList;

public class MPlayerView extends VideoView
{
  /**
   * Message codes for eventChoice: 0 clears the background and 1 shows mBackgroundSplash.
   */
  private static final int SPLASH_SCR_DPMS = 0;
  private static final int SPLASH_SCR_USER_DEFINE = 1;
  private static final String mTargetSubDir = "aiclk_video";
  /**
   * Shared by all instances and replaced only inside setupVCache under vcacheObjectLock; it stays
   * null when setup fails, and setVideoPath then plays the given path directly.
   */
  private static VideoCache vcache = null;
  private static final Object vcacheObjectLock = new Object();
  /**
   * Background changes are sent here so they run on the main looper. The message what is
   * SPLASH_SCR_DPMS to clear the background and SPLASH_SCR_USER_DEFINE to show the splash, and obj
   * must be the target view. Messages without a view are logged and dropped.
   */
  private static Handler eventChoice = new Handler(Looper.getMainLooper())
  {
    public void handleMessage(Message msg)
    {
      // Every sender in this class checks for an API level above Jelly Bean before sending, so on
      // older levels no message arrives here.
      if ((msg.obj != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN))
      {
        MPlayerView player = (MPlayerView)msg.obj;
        switch (msg.what)
        {
        case SPLASH_SCR_DPMS:
          player.setBackground(null);
          break;
        // With no splash drawable set, the background is cleared instead of shown.
        case SPLASH_SCR_USER_DEFINE:
          if (player.mBackgroundSplash != null)
          {
            player.setBackground(player.mBackgroundSplash);
            break;
          }
          Log.e("MPlayerView", "mBackgroundSplash did not set -- fallback to DPMS");
          player.setBackground(null);
        }
      }
      else
      {
        Log.e("MPlayerView", "Should not gives an order without caller's reference!");
      }
      super.handleMessage(msg);
    }
  };
  /**
   * Positions in milliseconds read on the latest tick and on the one before; a tick whose position
   * is not greater than prePos counts as a stall.
   */
  int curPos;
  private boolean mIsReplay;
  private boolean mIsResume;
  private VideoReportHelper mVideoReporter;
  int prePos;
  /**
   * Last position in milliseconds that moved forward, returned by getFloatChamber; startTick does
   * not reset it when a new session begins.
   */
  private int mFloatChamber = 0;
  private AdsObject mAdsObject = null;
  /**
   * Set on detach and cleared on attach; while it is true, the ticker does not call stopPlayback
   * at the duration limit.
   */
  private boolean isPlayerDetach = false;
  /**
   * Playback limit in milliseconds, or -1 for none. Reports divide it back to seconds, so -1
   * reports as 0 seconds.
   */
  private long duration = -1L;
  /**
   * True while a ticker session runs; each tick checks it before doing any work.
   */
  private boolean tickeralive = false;
  /**
   * Incremented by each startTick; a posted tick that carries an older number does nothing and is
   * not posted again.
   */
  private int tickSession = 0;
  private String mVideoPath = null;
  private String mLocalPath = null;
  ArrayList<Integer> dedup = new ArrayList<>(); /* 已上报过的进度(秒) */
  boolean STALL_SET = false;  /* 当前 playview 状态是 STALL_SET */
  private MPlayerViewEventListener mListener = null;
  private MediaPlayer.OnCompletionListener completionListener = null;
  /**
   * Play type passed to every report. It starts as 2, start(int) replaces it, and the error-retry
   * path sets it to 1.
   */
  private int mVideoPlayType = 2;
  /**
   * Shown while stalled, paused or stopped; setSplashImage(Bitmap) sets it, and it is only used
   * above Jelly Bean.
   */
  public Drawable mBackgroundSplash = null;
  private final Runnable MPlayerTicker = new Runnable()
  {
    public void run()
    {
      Log.i("MPlayerView", "Starts ticking");
      MPlayerView.this.tickeralive = true;
      ArrayList<Integer> dedup = new ArrayList<>();
      boolean STALL_SET = false;  /* 当前 playview 状态是 STALL_SET */
      int pre_cur_pos = 0;
/* 每1000ms检查一次播放进度: 有新进度则更新 mFloatChamber, 无新进度则标记卡顿并通知 listener; 到达 duration 或出现异常后退出 */
      while (MPlayerView.this.tickeralive)
      {
        try
        {
          int cur_pos = MPlayerView.this.getCurrentPosition();/* 获取当前进度 */
          if (cur_pos > pre_cur_pos) /* 有新进度 */
          {
            MPlayerView.this.mFloatChamber = cur_pos; /* 更新 mFloatChamber */
            if (STALL_SET)
            {
              STALL_SET = false; /* 设置playview状态为正常 */
              if (MPlayerView.this.mBackgroundSplash != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                MPlayerView.this.AsyncSetBackground(MPlayerView.this, SPLASH_SCR_DPMS); /* 修改播放窗口外观 */
            }
          }
          else if (!STALL_SET) /* 没有新进度且非STALL状态 */
          {
            Log.i("MPlayerView", "Stalled, draw splash");
            STALL_SET = true; /* 设置playview当前状态为STALL_SET */
            if (MPlayerView.this.mBackgroundSplash != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
              MPlayerView.this.AsyncSetBackground(MPlayerView.this, SPLASH_SCR_USER_DEFINE); /* 修改播放窗口外观 */
            if (MPlayerView.this.mListener != null)
              MPlayerView.this.mListener.onVideoStalled(MPlayerView.this); /* 回调给 business client */
          }
          pre_cur_pos = cur_pos;

          if (!MPlayerView.this.tickeralive)
          {
            Log.i("MPlayerView", "Ticker enforcing interrupt");
          }
          else
          {
            if ((MPlayerView.this.duration == -1L) || (cur_pos < MPlayerView.this.duration))
            {
              if (MPlayerView.this.mAdsObject != null)
              {
                int report_pos_value = cur_pos / 1000;
                if (!dedup.contains(report_pos_value)) /* 第一次 */
                {
                  MPlayerView.this.mAdsObject.onScaleShowedReportURL(report_pos_value); /* 上报 */
                  dedup.add(report_pos_value);
                  Log.i("MPlayerView", "REPORT ==> " + report_pos_value);
                }
              }
              Thread.sleep(1000L);
              continue;
            }
            Log.i("MPlayerView", "Duration (manually set) elapsed, stop ticking.");
            if ((!MPlayerView.this.isPlayerDetach) && (MPlayerView.this.isPlaying()))
            {
              MPlayerView.this.post(new Runnable()
              {
                public void run()
                {
                  MPlayerView.this.stopPlayback();
                }
              });
            }
            else
            {
              Log.i("MPlayerView", "Player already detach, won't enforce it stop");
            }
            if (MPlayerView.this.mAdsObject != null && !dedup.contains((int)(MPlayerView.this.duration / 1000L)))
              MPlayerView.this.mAdsObject.onScaleShowedReportURL((int)(MPlayerView.this.duration / 1000L));
            if (MPlayerView.this.mListener != null)
              MPlayerView.this.mListener.onDurationElapsed(MPlayerView.this);
          }
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
        catch (IllegalStateException illegalState)
        {
          illegalState.printStackTrace();
        }
        catch (Exception exception)
        {
          exception.printStackTrace();
          BugMan.AsyncReportException(this, exception.getMessage(), exception);
        }
        break;
      }
      MPlayerView.this.tickeralive = false;
      Log.i("MPlayerView", "Ticker exit.");
    }
  };

  /**
   * Every constructor prepares the shared cache from the application context before MPlayerInit,
   * so each new view checks the cache status once.
   */
  public MPlayerView(Context context)
  {
    super(context);
    setupVCache(getContext().getApplicationContext());
    MPlayerInit();
  }

  public MPlayerView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
    setupVCache(getContext().getApplicationContext());
    MPlayerInit();
  }

  public MPlayerView(Context context, AttributeSet attributeSet, int defStyleAttr)
  {
    super(context, attributeSet, defStyleAttr);
    setupVCache(getContext().getApplicationContext());
    MPlayerInit();
  }

  /**
   * This is the only constructor that sets the ad before MPlayerInit, which derives duration and
   * builds the reporter from it; the other constructors leave duration at -1 and give the reporter
   * a null ad.
   */
  public MPlayerView(Context context, AdsObject adsObject)
  {
    super(context);
    setupVCache(getContext().getApplicationContext());
    this.mAdsObject = adsObject;
    MPlayerInit();
  }

  public void setMPlayerViewEventListener(MPlayerViewEventListener mPlayerViewEventListener)
  {
    this.mListener = mPlayerViewEventListener;
  }

  /**
   * Returns 0 until the ticker has seen forward progress.
   */
  public int getFloatChamber()
  {
    return this.mFloatChamber;
  }

  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    this.isPlayerDetach = true;
  }

  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    this.isPlayerDetach = false;
  }

  /**
   * When the view becomes visible and is not playing, it starts with play type 1 if auto-play
   * applies. When the view goes GONE, it switches to INVISIBLE so it keeps its layout space.
   */
  protected void onVisibilityChanged(@NonNull View changedView, int visibility)
  {
    try
    {
      Log.i("tester", "onVisibilityChanged, view=" + changedView + "visibility=" + ((visibility == View.VISIBLE) ? "VISIBLE" : (visibility == View.INVISIBLE) ? "INVISIBLE" : "unknown"));
      // setVisibility(INVISIBLE) re-enters this method with INVISIBLE, which matches neither
      // branch, so the call does not recurse.
      if (visibility == View.VISIBLE) {
    	if (!isPlaying()) { /* 如果当前没有在播放 */
    	  new Request.Network(getContext());
    	  if(isAutoPlay())
          this.start(1);
    	}
        // A view left INVISIBLE by the GONE branch below is made visible again here.
        if (getVisibility() == View.INVISIBLE)
        {
          this.setVisibility(View.VISIBLE);
        }
      } else if (visibility == View.GONE) {
        this.setVisibility(View.INVISIBLE);
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      BugMan.AsyncReportException(this, exception.getMessage(), exception);
    }
  }

  /**
   * Without an ad the video always auto-starts; otherwise PlayerDeck decides from the context and
   * the ad.
   */
  private boolean isAutoPlay()
  {
    return mAdsObject == null || PlayerDeck.shouldVideoAutoStart(getContext(), mAdsObject);
  }

  private static void _setupVCacheImpl(Context context)
  {
    vcache = CPCVideoCache.getInstance(context);
  }

  /**
   * Creates the shared cache on first use, or terminates and recreates it when its status is -1.
   * Any exception leaves vcache null, so network paths are then played directly. The lock keeps
   * views constructed on different threads from creating two caches.
   */
  public static void setupVCache(Context context) {
    synchronized (vcacheObjectLock)
    {
      try {
        if (vcache == null) {
          _setupVCacheImpl(context);
        }
        // This check also runs right after creation, so a cache that comes up with status -1 is
        // replaced once more.
        if (vcache.getCliCacheStatus() == -1)
        {
          vcache.terminate();
          _setupVCacheImpl(context);
        }
      } catch (Exception e) {
        Log.i("MPlayerView", "Cannot prepare VCache, give up vcache initialization.");
        vcache = null;
      }
    }
  }

  /**
   * Returns null when setup failed or has not run.
   */
  public static VideoCache getVcacheRef() {
    return vcache;
  }

  /**
   * Stores the caller's listener instead of passing it to VideoView. The listener MPlayerInit
   * installs through super reports completion first and then forwards to this one.
   */
  public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
    this.completionListener = onCompletionListener;
  }

  /**
   * Builds the reporter and derives the duration limit from the ad, then installs the error,
   * completion and info listeners that drive reporting and ticking.
   */
  private void MPlayerInit()
  {
    this.mVideoReporter = new VideoReportHelper(this.mAdsObject);
    if (this.mAdsObject != null) {
      try
      {
        // Material duration is converted to milliseconds, e.g. 15 becomes 15000; if the material
        // is missing, duration stays at -1.
        this.duration = (this.mAdsObject.getNativeMaterial().duration * 1000);
      }
      catch (NoSuchMaterialException e)
      {
        e.printStackTrace();
      }
    }
    setOnErrorListener(new MediaPlayer.OnErrorListener()
    {
      public boolean onError(MediaPlayer mp, int what, int extra)
      {
        try
        {
          Log.e("MPlayerView", "Receive error what=" + what + ", extra=" + extra);
          // An unknown error with the system extra reloads the stored original path and restarts
          // with play type 1. Returning true marks every error as handled, so VideoView neither
          // shows its error dialog nor calls the completion listener.
          if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN) && (extra == MediaPlayer.MEDIA_ERROR_SYSTEM))
          {
            // Calls super with the stored original path, which skips the cache rewrite done by
            // this class's setVideoPath.
            MPlayerView.super.setVideoPath(MPlayerView.this.mVideoPath);
            MPlayerView.this.start(1);
          }
        }
        catch (Throwable e)
        {
          e.printStackTrace();
          BugMan.AsyncReportException(this, e);
        }
        return true;
      }
    });
    setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
    {
      public void onSystemUiVisibilityChange(int visibility)
      {
        Log.i("MPlayerView", "visibility=" + visibility);
      }
    });
    // On completion it reports with duration in seconds, getType and the play type, then notifies
    // the caller's completion listener and then onDurationElapsed.
    super.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
      public void onCompletion(MediaPlayer mp)
      {
        MPlayerView.this.mVideoReporter.reportComplete((int)(MPlayerView.this.duration / 1000L), MPlayerView.this.getType(), MPlayerView.this.mVideoPlayType);
        if (MPlayerView.this.completionListener != null)
          MPlayerView.this.completionListener.onCompletion(mp);
        if (MPlayerView.this.mListener != null)
          MPlayerView.this.mListener.onDurationElapsed(MPlayerView.this);
      }
    });
    // Rendering start is what launches the ticker. Below JELLY_BEAN_MR1 neither this listener nor
    // setSplashImage installs one, so nothing in this class calls StartsTicking there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      setOnInfoListener(new MediaPlayer.OnInfoListener()
      {
        public boolean onInfo(MediaPlayer mp, int what, int extra)
        {
          if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
          {
            if (MPlayerView.this.mListener != null)
              MPlayerView.this.mListener.onVideoBeginPlaying(MPlayerView.this);
            MPlayerView.this.StartsTicking();
          }
          return false;
        }
      });
  }

  /**
   * Sends the change to the main looper instead of calling setBackground directly, so the view is
   * only touched on the main thread whatever thread calls this.
   */
  private void AsyncSetBackground(MPlayerView mPlayerView, int scrMode)
  {
    Message mesg = new Message();
    mesg.obj = mPlayerView;
    mesg.what = scrMode;
    eventChoice.sendMessage(mesg);
  }

  /**
   * Shows the bitmap as the background at once and keeps it as mBackgroundSplash for stalls,
   * pauses and stops. The new info listener replaces the one from MPlayerInit: it keeps the
   * begin-playing call and the ticker start, clears the splash on rendering start and restores it
   * on VIDEO_NOT_PLAYING. Does nothing at or below Jelly Bean.
   */
  public void setSplashImage(Bitmap bitmap)
  {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
      return;
    Drawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
    setBackground(drawable);

    this.mBackgroundSplash = drawable;
    setOnInfoListener(new MediaPlayer.OnInfoListener()
    {
      public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
      {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
        {
          MPlayerView.this.setBackground(null);/* 设置为空 */
          if (MPlayerView.this.mListener != null)
            MPlayerView.this.mListener.onVideoBeginPlaying(MPlayerView.this);
          MPlayerView.this.StartsTicking();
        }
        else if ((what == MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING) && (MPlayerView.this.mBackgroundSplash != null))
        {
          MPlayerView.this.setBackground(MPlayerView.this.mBackgroundSplash);
        }
        return false;
      }
    });
  }

  /**
   * Leaves splash display to the caller, with onStart on rendering start and onStop on
   * VIDEO_NOT_PLAYING, while still notifying the listener and starting the ticker. It sets no
   * mBackgroundSplash, so stalls and pauses change no background unless the Bitmap variant set one
   * earlier.
   */
  public void setSplashImage(SplashImageCallback callback)
  {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
      return;
    setOnInfoListener(new MediaPlayer.OnInfoListener()
    {
      public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
      {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
        {
          callback.onStart();
          if (MPlayerView.this.mListener != null)
            MPlayerView.this.mListener.onVideoBeginPlaying(MPlayerView.this);
          MPlayerView.this.StartsTicking();
        }
        else if (what == MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING)
        {
          callback.onStop();
        }
        return false;
      }
    });
  }

  /**
   * Keeps the original path for the error retry and reanimate. A network path is handed to
   * VideoView as a cache URL only when the cache status is 1 and the ad's experiment features do
   * not contain "321"; otherwise the path plays as given. A null path is ignored.
   */
  public void setVideoPath(String path)
  {
    if (path != null)
    {
      this.mVideoPath = path;
      if ((path.startsWith("http")) || (path.startsWith("https")))
      {
        if ((this.mAdsObject == null || !this.mAdsObject.getExpFeature().contains("321"))
            && (vcache != null) && (vcache.getCliCacheStatus() == 1)) {
          super.setVideoPath(vcache.getCacheBaseUrl(path));/* 返回由 cliCache 提供的复合url地址给视频播放器 */
          return;
        }
        Log.e("MPlayerView", "VCache is not ready! give up.");
      }

      super.setVideoPath(path);
    }
  }

  /**
   * Value in milliseconds, compared with getCurrentPosition; -1 disables the limit. Each tick
   * reads it again, so a change applies from the next tick.
   */
  public void setOverrideDuration(long dur)
  {
    this.duration = dur;
  }

  public void StartsTicking()
  {
    // Double-checked so that only one ticker runs per session. tickeralive is cleared only by
    // stopPlayback, by the ticker ending at the duration limit, or by the loop exiting.
    if (!this.tickeralive) {
      synchronized (this) {
        if (!this.tickeralive)
        {
          startTick();
          return;
        }
        Log.e("MPlayerView", "I won't start duplicate ticker in one session");
        return;
      }
    }
    Log.e("MPlayerView", "I won't start duplicate ticker in one session");
  }

  /**
   * Runs on the view's thread through post and re-posts itself every 1000 ms. All per-session
   * state is reset here so a restarted ticker reports seconds again from scratch, and a tick
   * still queued from an earlier session stops.
   */
  private void startTick() {
    this.prePos = 0;
    this.curPos = 0;
    this.dedup.clear();
    this.STALL_SET = false;
    this.tickeralive = true;
    final int session = ++this.tickSession;

    post(new ICliUtils.SafeRunnable() {
      public void Run() { /* 每1000ms检查一次播放进度并重新投递自身, 到达 duration 后停止 */
        try {
          if (MPlayerView.this.tickeralive && session == MPlayerView.this.tickSession) {
            MPlayerView.this.curPos = MPlayerView.this.getCurrentPosition();/* 获取当前进度 */

            // The position must strictly increase. For example, readings of 3000 and then 3000
            // mark a stall on the second tick and call onVideoStalled once; later flat ticks stay
            // silent until progress resumes and the splash is cleared.
            if (MPlayerView.this.curPos > MPlayerView.this.prePos) { /* 有新进度 */
              MPlayerView.this.mFloatChamber = MPlayerView.this.curPos; /* 更新 mFloatChamber */
              Log.i("mFloatChamber2", ""+MPlayerView.this.mFloatChamber);
              if (MPlayerView.this.STALL_SET) /* 改变 STALL_SET状态 */
              {
                  MPlayerView.this.STALL_SET = false;
                  if ((MPlayerView.this.mBackgroundSplash != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN))
                    MPlayerView.this.AsyncSetBackground(MPlayerView.this, SPLASH_SCR_DPMS);
              }
            } else if (!MPlayerView.this.STALL_SET) { /* 判断当前状态是否非STALL_SET状态 */
              Log.i("MPlayerView", "Stalled, draw splash");
              MPlayerView.this.STALL_SET = true; /* 设置playview当前状态为STALL_SET */
              if ((MPlayerView.this.mBackgroundSplash != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN))
                MPlayerView.this.AsyncSetBackground(MPlayerView.this, SPLASH_SCR_USER_DEFINE);
              if (MPlayerView.this.mListener != null)
                MPlayerView.this.mListener.onVideoStalled(MPlayerView.this);
            }
            MPlayerView.this.prePos = MPlayerView.this.curPos;

            // Limit reached: with duration 15000 and a reading of 15020, playback stops if the
            // view is attached and playing, the session ends, and second 15 is reported unless an
            // earlier tick already reported it.
            if ((MPlayerView.this.duration != -1L) && (MPlayerView.this.curPos >= MPlayerView.this.duration))
            {
              Log.i("MPlayerView", "Duration (manually set) elapsed, stop ticking.");
              if ((MPlayerView.this.isPlayerDetach) || (!MPlayerView.this.isPlaying())) {
                Log.i("MPlayerView", "Player already detach, won't enforce it stop");
              } else {
                MPlayerView.this.stopPlayback();
              }
              MPlayerView.this.tickeralive = false;

              // The final second goes to both the ad and the reporter, and is skipped when a
              // normal tick already reported that second.
              if (MPlayerView.this.mAdsObject != null && !MPlayerView.this.dedup.contains((int)(MPlayerView.this.duration / 1000L)))
              {
                MPlayerView.this.mAdsObject.onScaleShowedReportURL((int)(MPlayerView.this.duration / 1000L));
                MPlayerView.this.mVideoReporter.reportNum((int)(MPlayerView.this.duration / 1000L), MPlayerView.this.mVideoPlayType, (int)(MPlayerView.this.duration / 1000L));
              }
              if (MPlayerView.this.mListener != null)
                MPlayerView.this.mListener.onDurationElapsed(MPlayerView.this);
            } else {
               if (MPlayerView.this.mAdsObject != null)
              {
                  // This exposure report is called on every tick below the limit, unlike the
                  // per-second reports below, which are deduplicated.
                  MPlayerView.this.mAdsObject.onVideoExposeReport(MPlayerView.this, MPlayerView.this.mVideoPlayType);

                  // Integer division groups positions by whole seconds. For example, readings of
                  // 1500 and 1800 both give 1, so only one report is sent for second 1.
                  int report_pos_value = MPlayerView.this.curPos / 1000;
                  if (!MPlayerView.this.dedup.contains(report_pos_value))  /* 以秒为单位判断dedup有没有存储cur_pos坐标 */
                  {
                    MPlayerView.this.mAdsObject.onScaleShowedReportURL(report_pos_value);  /* 没存储即上报 */
                    MPlayerView.this.dedup.add(report_pos_value); /* dedup添加cur_pos坐标 */
                    MPlayerView.this.mVideoReporter.reportNum((int)(MPlayerView.this.duration / 1000L), MPlayerView.this.mVideoPlayType, report_pos_value);
                    Log.i("MPlayerView", "REPORT ==> " + report_pos_value);
                  }
              }
              // Re-posts the same runnable, so the loop lives on the view's message queue. It ends
              // once the session number changes or tickeralive clears, and it also ends when an
              // exception skips this call.
              MPlayerView.this.postDelayed(this, 1000L);  /* 1000ms一个周期 */
            }
          }
        } catch (IllegalStateException illegalState) {
          illegalState.printStackTrace();
        } catch (Exception exception) {
          exception.printStackTrace();
          BugMan.AsyncReportException(this, exception.getMessage(), exception);
        }
      }
    });
  }

  /**
   * Reports a pause before stopping, then ends the ticker and shows the splash. tickeralive is
   * cleared even when stopping throws, so a later rendering start can launch a new ticker.
   */
  public void stopPlayback()
  {
    Log.i("MPlayerView", "playback stopped");
    try
    {
      this.mVideoReporter.reportPause((int)(this.duration / 1000L), this.mVideoPlayType);
      super.stopPlayback();
    }
    catch (NullPointerException e)
    {
      e.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
      BugMan.AsyncReportException(this, e);
    }

    this.tickeralive = false;
    if ((this.mBackgroundSplash != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN))
      AsyncSetBackground(this, SPLASH_SCR_USER_DEFINE);
  }

  /**
   * Reports the pause after pausing and shows the splash. The ticker keeps running, so the next
   * flat ticks also flag a stall and call onVideoStalled.
   */
  public void pause() {
    Log.d("MPlayerView", "pause() called");
    super.pause();
    this.mVideoReporter.reportPause((int)(this.duration / 1000L), this.mVideoPlayType);
    if ((this.mBackgroundSplash != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN))
      AsyncSetBackground(this, SPLASH_SCR_USER_DEFINE);
  }

  /**
   * Clears the splash and sets mIsResume. Nothing in this class clears mIsResume, so from then on
   * getType reports 2 even after a replay.
   */
  public void resume() {
    Log.d("MPlayerView", "resume() called");
    super.resume();
    this.mIsResume = true;
    if ((this.mBackgroundSplash != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN))
      AsyncSetBackground(this, SPLASH_SCR_DPMS);
  }

  /**
   * Stops a playing video, reloads the stored path through setVideoPath so the cache rewrite
   * applies again, marks the replay and starts with the given type. With no stored path, it starts
   * without reloading.
   */
  public void reanimate(int playType) {
    try {
      if (isPlaying()) { /* 当前是否是在播放 */
        stopPlayback(); /* 当前如果正在播放, 就先停止播放 */
      }

      if (!TextUtils.isEmpty(this.mVideoPath)) {
        setVideoPath(this.mVideoPath);
      }

      this.mIsReplay = true;
      start(playType);
    } catch (Exception e) {
      e.printStackTrace();
      BugMan.AsyncReportException(this, e);
    }
  }

  /**
   * Calls onVideoBeginPlaying before super.start, so the listener can hear it a second time from
   * the rendering-start info event. If super.start throws, the start report is not sent and the
   * exception goes to BugMan.
   */
  public void start() {
    try {
      if (this.mListener != null)
        this.mListener.onVideoBeginPlaying(this);
      super.start();
      this.mVideoReporter.reportStart((int)(this.duration / 1000L), 1, this.mVideoPlayType);
    } catch (Exception e) {
      e.printStackTrace();
      BugMan.AsyncReportException(this, e);
    }
  }

  /**
   * The type set here is kept for the later pause, progress and completion reports.
   */
  public void start(int playType) {
    this.mVideoPlayType = playType;
    start();
  }

  protected void finalize() {
    this.isPlayerDetach = true;
  }

  /**
   * Exceptions from VideoView's window-visibility handling are logged and reported here instead of
   * being thrown to the caller.
   */
  public void onWindowVisibilityChanged(int visibility) {
    try {
      LogMan.i("tester", "onWindowVisibilityChanged == " + ((visibility == View.VISIBLE) ? "VISIBLE" : (visibility == View.INVISIBLE) ? "INVISIBLE" : "unknown"));
      super.onWindowVisibilityChanged(visibility);
    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
      BugMan.AsyncReportException(this, String.valueOf(e.getMessage()), e);
    }
  }

  /**
   * Resume takes precedence over replay: the result is 2 after any resume, else 3 after any
   * reanimate, else 1.
   */
  private int getType() {
    int type = 1;
    if (this.mIsResume)
      type = 2;
    else if (this.mIsReplay) {
      type = 3;
    }
    return type;
  }

  /**
   * Used by setSplashImage(SplashImageCallback) in place of a splash drawable.
   */
  public interface SplashImageCallback
  {
    void onStart();

    void onStop();
  }

  /**
   * onVideoBeginPlaying can fire from both start and rendering start, and onDurationElapsed can
   * fire from both the completion listener and the ticker's limit, so one playback may deliver
   * each of them twice.
   */
  public interface MPlayerViewEventListener
  {
    void onVideoBeginPlaying(MPlayerView player);

    void onVideoStalled(MPlayerView player);

    void onDurationElapsed(MPlayerView player);
  }
}
