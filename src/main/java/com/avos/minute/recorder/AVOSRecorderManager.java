/*
 * Buffers camera preview frames in memory while recording. On stop it encodes them into one MP4
 * video with FFmpeg, while each recorded segment's audio goes to its own file through
 * MediaRecorder. onFrame copies each preview frame into a pooled native buffer, tags it with the
 * current clip version and appends it to mFrameProcessingQueue. resumeRecording and pauseRecording
 * open and close clips, pushing one ClipFrameStats per clip, so rollbackCurrentClip can drop the
 * last clip's frames from the tail of the queue. stop derives the frame rate from the frame count
 * and the elapsed time, starts the recorder, then drains the queue on a worker thread that it
 * joins, returning each buffer to the pool before the pool's native memory is freed. The expected
 * order is start, then pairs of resumeRecording and pauseRecording, then stop.
 */
package com.avos.minute.recorder;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Debug;
import android.util.Log;

import com.avos.minute.util.VideoEngine;
import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AVOSRecorderManager implements RecordManager, PreviewListener {
  private static final String TAG = AVOSRecorderManager.class.getSimpleName();

  private RecordConfig mConfig = null;
  private FrameTransformer mTransformer = null;

  private boolean enableProfiling = false;

  private int mOrientation = 0;
  private CameraManager.CameraIndex mCameraIndex = CameraManager.CameraIndex.CameraIndex_ANY;

  private String videoTmpDir = null;
  /**
   * Read by the encoding thread to decide whether queued frames are encoded or only returned to
   * the pool.
   */
  private volatile boolean abortRestFrame = false;
  /**
   * Written by resumeRecording and pauseRecording and read by onFrame on the camera callback
   * thread; frames are kept only while it is true.
   */
  private volatile boolean recording = false;
  private volatile FFmpegFrameRecorder recorder = null;
  /**
   * Frames in capture order with the oldest at the head; within a session the clip versions never
   * decrease along the list, which the tail walk in rollbackCurrentClip depends on.
   */
  private List<CameraViewFrame> mFrameProcessingQueue = new LinkedList<CameraViewFrame>();
  /**
   * Incremented by each resumeRecording, so every clip's frames carry their own number; start
   * resets it to 0.
   */
  private volatile int currentClipVersion = 0;
  private int currentClipFrameCounter = 0;
  /**
   * One entry per paused clip, with the most recent clip on top.
   */
  private Stack<ClipFrameStats> clipStack = new Stack<ClipFrameStats>();

  private MediaRecorder mediaRecorder = null;
  private String currentAudioFile = null;

  // default 25 frames in 1 second
  private double finalFrameRate = 25;
  private FrameRecordRunnable frameRecordRunnable = new FrameRecordRunnable();
  private Thread frameThread = null;

  /**
   * Reused RGBA output of the transformer for every encoded frame: width*height*4 bytes, so
   * 480x480 gives 921600.
   */
  private ByteBuffer mTargetBuffer = null;
  private opencv_core.IplImage mResultImage = null;

  private int encounterFrameCounter = 0;
  private long totalEncodingElapsed = 0l;
  private long copyPreviewFrameElapsed = 0l;
  private int currentEncodingFrameIdx = 0;
  private int totalEncodingFrame = 0;
  /**
   * Pool of native frame buffers that frames are taken from in onFrame and returned to after
   * encoding or rollback.
   */
  private CameraFrameCollection memCache = new CameraFrameCollection();
  private ProgressListener listener = null;
  /**
   * Copy of the most recent recorded preview bytes, used by getLastFrame.
   */
  private byte[] mLastFrame = null;
  private ByteBuffer mLastTransformBuffer = null;
  private Bitmap mLastImage = null;

  public AVOSRecorderManager(RecordConfig cfg, FrameTransformer tf, int maxRecordTime, boolean enableProfiling) {
    this.mConfig = cfg;
    this.mTransformer = tf;
    this.enableProfiling = enableProfiling;
    this.currentClipFrameCounter = 0;

    mTargetBuffer = ByteBuffer.allocate(mConfig.getTargetWidth() * 4 * mConfig.getTargetHeight());
    mResultImage = opencv_core.IplImage.create(mConfig.getTargetWidth(), mConfig.getTargetHeight(), opencv_core.IPL_DEPTH_8U, 4);
    mLastTransformBuffer = ByteBuffer.allocate(mConfig.getTargetWidth() * 4 * mConfig.getTargetHeight());
    mLastImage = Bitmap.createBitmap(mConfig.getTargetWidth(), mConfig.getTargetHeight(), Bitmap.Config.ARGB_8888);
  }

  @Override
  public void updateDeviceInfo(CameraManager.CameraIndex idx, int orientation) {
    this.mCameraIndex = idx;
    this.mOrientation = orientation;
  }

  @Override
  public int totalEncodedFrames() {
    return totalEncodingFrame;
  }

  @Override
  public void dumpProfiling() {
  }

  @Override
  public void start(String tmpDir, int previewWidth, int previewHeight) {
    try {
      Log.d(TAG, "nativeHeapSize=" + Debug.getNativeHeapSize() + ", nativeAllocSize="
          + Debug.getNativeHeapAllocatedSize() + ", nativeFreeSize=" + Debug.getNativeHeapFreeSize());

      // Preallocates 200 frames at 1.5 bytes per pixel, so a 640x480 preview gives 460800 bytes
      // per frame.
      memCache.initialize(200, (int) (previewHeight * previewWidth * 1.5));

      encounterFrameCounter = 0;
      totalEncodingFrame = 0;
      this.currentClipVersion = 0;
      this.currentClipFrameCounter = 0;

      this.videoTmpDir = tmpDir;
      Log.d(TAG, "tempDir=" + this.videoTmpDir + " previewWidth=" + previewWidth + ", previewHeight=" + previewHeight);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void stop(boolean abortRest, long elapsed, ProgressListener listener) {
    this.listener = listener;
    boolean success = true;
    try {
      // Pausing first sets recording to false, so onFrame stops appending before the queue is
      // counted and drained, and the open clip's audio is finished and its stats are pushed.
      pauseRecording();

      abortRestFrame = abortRest;

      int totalFrameCounter = mFrameProcessingQueue.size();
      if (elapsed > 0) {
        // The division is on longs and truncates: 300 frames over 12000 ms gives 25, and 310
        // frames also gives 25. When elapsed is 0 or less, the previous rate stays, which starts
        // at 25.
        this.finalFrameRate = totalFrameCounter * 1000 / elapsed;
      }

      if (totalFrameCounter > 0) {
        // The rate must be computed before this call, because initializeRecorder hands it to the
        // recorder before starting it.
        initializeRecorder(this.videoTmpDir + File.separator + "001.mp4");

        frameThread = new Thread(frameRecordRunnable);
        frameThread.start();

        if (frameThread != null) {
          try {
            // Joining makes stop block until every frame has been encoded or discarded, so
            // recorder.stop below runs only after the last record call.
            frameThread.join();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }

        Log.d(TAG, "stats: encounterFrames=" + encounterFrameCounter + ", savedFrames=" + totalEncodingFrame);
        if (enableProfiling) {
          if (encounterFrameCounter > 0) {
            Log.i(TAG, "[profiling] cachePreviewRate=" + (float) (copyPreviewFrameElapsed) / encounterFrameCounter
                + " ms/frame");
          }

          if (totalEncodingFrame > 0) {
            Log.i(TAG,
                "[profiling] encodingRate=" + (float) (totalEncodingElapsed) / totalEncodingFrame + " ms/frame");
          }
        }

        // clear resource
        recorder.stop();
        recorder.release();
        recorder = null;
      }

      this.clipStack.clear();
    } catch (Exception ex) {
      ex.printStackTrace();
      success = false;
    }

    // Frees the native buffer of every frame now in the pool; after a full drain that includes all
    // frames that were queued, and later getNewFrame calls allocate fresh buffers.
    memCache.clear();

    if (this.listener != null) {
      // Reports failure when the encoding or the recorder shutdown above threw.
      this.listener.onFinished(success);
    }

    Log.d(TAG,"recycle native mem buffer. memCache.size=" + memCache.size() + ", processingQueue.size=" + mFrameProcessingQueue.size());
    Log.d(TAG, "nativeHeapSize=" + Debug.getNativeHeapSize() + ", nativeAllocSize="
        + Debug.getNativeHeapAllocatedSize() + ", nativeFreeSize=" + Debug.getNativeHeapFreeSize());
  }

  @Override
  public boolean resumeRecording(String videoTmpDir, String tempAudioFile) {
    try {
      this.currentClipVersion++;
      this.currentClipFrameCounter = 0;
      // Set before the audio setup, so video frames are still collected if the audio recorder
      // fails to start.
      recording = true;
      currentAudioFile = tempAudioFile;

      File destFile = new File(currentAudioFile);
      if (destFile.exists()) {
        destFile.delete();
      }
      // MediaRecorder needs this order: source, then output format, then encoder and output file,
      // then prepare before start.
      mediaRecorder = new MediaRecorder();
      mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      mediaRecorder.setAudioChannels(2);
      mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      mediaRecorder.setOutputFile(tempAudioFile);
      mediaRecorder.prepare();
      mediaRecorder.start();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return true;
  }

  @Override
  public void rollbackCurrentClip() {
    if (!this.clipStack.empty()) {
      try {
        ClipFrameStats topClip = clipStack.pop();
        int totalFrameCounter = mFrameProcessingQueue.size();
        while (totalFrameCounter > 0) {
          // Walks from the tail: with clips 1, 2 and 3 and a popped version of 3, it removes and
          // recycles the version-3 frames and stops at the first version-2 frame.
          CameraViewFrame frame = mFrameProcessingQueue.get(totalFrameCounter - 1);
          if (frame.getClipVersion() < topClip.version) {
            break;
          }
          this.memCache.recycle(frame);
          mFrameProcessingQueue.remove(totalFrameCounter - 1);

          totalFrameCounter--;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  @Override
  public void pauseRecording() {
    // Guarded so that a second call while paused pushes no extra clip stats.
    if (this.recording) {
      try {
        if (mediaRecorder != null) {
          try {
            mediaRecorder.stop();
          } catch (RuntimeException ex) {
            // stop throws when no audio came in yet; the recorder is still reset and released
            ex.printStackTrace();
          }
          mediaRecorder.reset();
          mediaRecorder.release();
          mediaRecorder = null;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      this.recording = false;
      // Stores the clip's version so that rollbackCurrentClip can tell which queued frames belong
      // to this clip.
      clipStack.push(new ClipFrameStats(this.currentClipVersion, this.currentClipFrameCounter));

      Log.d(TAG, "pause recording. clipVersion=" + this.currentClipVersion + ", currentClipFrameCounter="
          + this.currentClipFrameCounter);
      this.currentClipFrameCounter = 0;
    }
  }

  @Override
  public boolean isRecording() {
    return recording;
  }

  @Override
  public Bitmap getLastFrame() {
    Bitmap bitmap = null;
    if (mLastFrame != null) {
      // Overwrites and returns the same Bitmap instance each call; the result is null until a
      // frame has been recorded.
      mTransformer.transform(null, mLastFrame, mLastTransformBuffer.array());
      ((Buffer) mLastTransformBuffer).rewind();
      mLastImage.copyPixelsFromBuffer(mLastTransformBuffer);
      bitmap = mLastImage;
    }

    return bitmap;
  }

  private void initializeRecorder(String savePath) {
    recorder = new FFmpegFrameRecorder(savePath, mConfig.getTargetWidth(), mConfig.getTargetHeight(), 1);
    recorder.setFormat(mConfig.getVideoFormat());
    recorder.setSampleRate(mConfig.getSampleAudioRate());
    recorder.setVideoBitrate(mConfig.getVideoBitrate());
    // Also used in encodeFrame to space the timestamps of frames.
    recorder.setFrameRate(finalFrameRate);

    recorder.setAudioCodec(mConfig.getAudioCodec());
    recorder.setAudioChannels(mConfig.getAudioChannels());
    recorder.setVideoCodec(mConfig.getVideoCodec());
    recorder.setVideoBitrate(mConfig.getVideoBitrate());
    recorder.setVideoQuality(mConfig.getVideoQuality());
    try {
      // A failed start is only logged; recorder stays non-null, so encodeFrame still calls record
      // on it.
      recorder.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static class CameraViewFrame {
    private ByteBuffer buffer = null;
    private int bufLength = 0;
    private boolean nativeBuffer = false;
    private int clipVersion = 0;

    private CameraViewFrame(boolean nativeBuf) {
      this.nativeBuffer = nativeBuf;
    }

    public int getClipVersion() {
      return clipVersion;
    }

    public void setClipVersion(int clipVersion) {
      this.clipVersion = clipVersion;
    }

    public int bufferLength() {
      return bufLength;
    }

    public byte[] byteBuffer() {
      // Returns null for native buffers, which makes the caller copy the bytes out with
      // copyToBytes.
      return (nativeBuffer || !buffer.hasArray()) ? null : buffer.array();
    }

    public void copyToBytes(byte[] output) {
      if (this.nativeBuffer) {
        // Copies only for native frames; heap frames expose their array through byteBuffer
        // instead.
        VideoEngine.copyBufferToBytes(this.buffer, output, output.length);
      }
    }

    public void copyFromBytes(byte[] data) {
      ((Buffer) buffer).clear();
      if (nativeBuffer || !buffer.hasArray()) {
        VideoEngine.copyBytesToBuffer(data, buffer, data.length);
      } else {
        System.arraycopy(data, 0, buffer.array(), 0, data.length);
      }
      bufLength = data.length;
    }
  }

  static class CameraFrameCollection {
    private ConcurrentLinkedQueue<CameraViewFrame> frameQ = new ConcurrentLinkedQueue<CameraViewFrame>();

    public CameraFrameCollection() {
    }

    public void recycle(CameraViewFrame f) {
      this.frameQ.offer(f);
    }

    public int size() {
      return this.frameQ.size();
    }

    public void initialize(int cap, int dataLen) {
      for (int i = 0; i < cap; i++) {
        CameraViewFrame frame = createNewFrame(dataLen);
        this.frameQ.offer(frame);
      }
    }

    private static CameraViewFrame createNewFrame(int dataLen) {
      CameraViewFrame frame = new CameraViewFrame(true);
      frame.buffer = VideoEngine.allocateNativeBuffer(dataLen);
      return frame;
    }

    public CameraViewFrame getNewFrame(byte[] data) {
      if (data == null) {
        return null;
      }

      CameraViewFrame frame = this.frameQ.poll();
      // When the pool is empty, a new native buffer sized to this frame is made, so the pool can
      // grow past its initial capacity; null is returned only for null data.
      if (frame == null) {
        frame = createNewFrame(data.length);
      }
      frame.copyFromBytes(data);

      return frame;
    }

    /**
     * Frees only the frames currently in the pool, not frames still in the processing queue.
     */
    public void clear() {
      try {
        CameraViewFrame f = frameQ.poll();
        while (f != null) {
          VideoEngine.freeNativeBuffer(f.buffer);
          f = frameQ.poll();
        }
      } catch (Exception ex) {
      }
    }
  }

  static class ClipFrameStats {
    private int version;
    private int frameCounter;

    public ClipFrameStats(int version, int frameCounter) {
      this.version = version;
      this.frameCounter = frameCounter;
    }
  }

  class FrameRecordRunnable implements Runnable {
    private byte[] usedFrameCache = null;
    private int totalFrameCounter = 0;

    private void encodeFrame(CameraViewFrame frame) {
      // Without a recorder the frame is skipped, but progress is still reported.
      if (recorder == null) {
        if (listener != null) {
          listener.onProgress(totalFrameCounter, mFrameProcessingQueue.size());
        }

        Log.w(TAG, "recorder not initialized ahead.");
        return;
      }

      long profilingSt = 0;
      if (enableProfiling) {
        profilingSt = System.currentTimeMillis();
      }

      byte[] cachedData = frame.byteBuffer();
      if (cachedData == null) {
        // One scratch array, sized from the first native frame, is reused for all later frames.
        if (usedFrameCache == null) {
          usedFrameCache = new byte[frame.bufferLength()];
        }
        frame.copyToBytes(usedFrameCache);
        cachedData = usedFrameCache;
      }
      if (cachedData != null) {
        mTransformer.transform(null, cachedData, mTargetBuffer.array());

        mResultImage.getByteBuffer().put(mTargetBuffer.array());
        try {
          // Timestamp in microseconds: frame index 50 at 25 fps gives 2000000, which is 2 seconds.
          long t = (long) (1000000 * currentEncodingFrameIdx / finalFrameRate);
          recorder.setTimestamp(t);
          currentEncodingFrameIdx++;

          recorder.record(mResultImage);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      // Reports the total counted when the run started and the remaining count, which still
      // includes this frame because run removes it only after encoding.
      if (listener != null) {
        listener.onProgress(totalFrameCounter, mFrameProcessingQueue.size());
      }

      if (enableProfiling) {
        totalEncodingElapsed += (System.currentTimeMillis() - profilingSt);
      }
    }

    @Override
    public void run() {
      Log.d(TAG, "start video recording thread");
      currentEncodingFrameIdx = 0;
      totalFrameCounter = mFrameProcessingQueue.size();
      try {
        // When aborting, frames go back to the pool without encoding, and totalEncodingFrame is
        // left unchanged.
        if (abortRestFrame) {
          while (mFrameProcessingQueue.size() > 0) {
            CameraViewFrame ele = mFrameProcessingQueue.get(0);
            if (ele == null) {
              break;
            }
            mFrameProcessingQueue.remove(0);
            memCache.recycle(ele);
          }
        } else {
          while (mFrameProcessingQueue.size() > 0) {
            CameraViewFrame ele = mFrameProcessingQueue.get(0);
            if (ele == null) {
              break;
            }
            encodeFrame(ele);
            memCache.recycle(ele);

            mFrameProcessingQueue.remove(0);
          }
          // The index counts each frame passed to record, including those whose record call threw.
          totalEncodingFrame += currentEncodingFrameIdx;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      Log.d(TAG, "finish video recording thread");
    }
  }

  @Override
  public void onViewStarted() {
  }

  @Override
  public void onViewStopped() {
  }

  @Override
  public void onFrame(byte[] data, Camera camera) {
    if (recording) {
      // Allocated once with the length of the first recorded frame.
      if (mLastFrame == null) {
        mLastFrame = new byte[data.length];
      }
      System.arraycopy(data, 0, mLastFrame, 0, data.length);

      long startTs = 0l;
      if (enableProfiling) {
        startTs = System.currentTimeMillis();
      }

      CameraViewFrame frame = memCache.getNewFrame(data);
      if (frame == null) {
        Log.w(TAG, "Warning!! memory not enough!");
      } else {
        // The clip tag lets rollbackCurrentClip remove this frame if its clip is rolled back.
        frame.setClipVersion(this.currentClipVersion);
        boolean putResult = mFrameProcessingQueue.add(frame);
        if (!putResult) {
          Log.w(TAG, "discard frame bcz queue is full.");
        } else {
          encounterFrameCounter++;
          currentClipFrameCounter++;
        }

        if (enableProfiling) {
          copyPreviewFrameElapsed += (System.currentTimeMillis() - startTs);
        }
      }
    }
  }

}
