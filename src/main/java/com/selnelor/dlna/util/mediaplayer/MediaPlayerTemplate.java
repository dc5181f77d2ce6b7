/*
 * Wraps a player object of any type and forwards playback calls to it by reflection, looking each
 * public method up by name on the player's runtime class at every call. Any failure, whether the
 * method is missing, the result has the wrong type or the player itself throws, comes back as
 * IllegalArgumentException with the cause attached. The nested adapter classes implement the
 * listener interfaces of both MediaPlayer and HiMediaPlayer and funnel each callback into one
 * abstract method, so a single adapter can be registered through the set*Adapter methods whatever
 * player is wrapped.
 */
package com.selnelor.dlna.util.mediaplayer;

import android.media.MediaPlayer;
import android.os.Parcel;
import android.view.SurfaceHolder;

import com.selnelor.android.mediaplayer.HiMediaPlayer;

import java.lang.reflect.Method;

public class MediaPlayerTemplate<T> {
  private static final String TAG = MediaPlayerTemplate.class.getSimpleName();

  /**
   * Set once by the constructor; every call resolves its methods against this object's class, so
   * with a null player each forwarding call fails with IllegalArgumentException.
   */
  private T mediaPlayer;

  public MediaPlayerTemplate(T mediaPlayer) {
    this.mediaPlayer = mediaPlayer;
  }

  /**
   * Calls a public no-argument method and unboxes its result as int; a non-Integer or null result
   * fails the cast or unboxing inside the try and so also surfaces as IllegalArgumentException.
   */
  private int getRetIntByName(String methodName) {
    try {
      Method method = mediaPlayer.getClass().getMethod(methodName);
      return (Integer) method.invoke(mediaPlayer);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  public int getCurrentPosition() {
    return getRetIntByName("getCurrentPosition");
  }

  public int getDuration() {
    return getRetIntByName("getDuration");
  }

  public T getMediaPlayer() {
    return mediaPlayer;
  }

  /**
   * Looks up exactly the (Parcel, Parcel) signature and returns the player's int result unboxed.
   */
  public int invoke(Parcel request, Parcel reply) {
    try {
      Class<? extends Object> clazz = mediaPlayer.getClass();
      Method method = clazz.getMethod("invoke", new Class[] { Parcel.class, Parcel.class });
      return (Integer) method.invoke(mediaPlayer, new Object[] { request, reply });
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  public boolean isPlaying() {
    try {
      Class<? extends Object> clazz = mediaPlayer.getClass();
      Method method = clazz.getMethod("isPlaying");
      return (Boolean) method.invoke(mediaPlayer);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  public void pause() {
    try {
      Class<? extends Object> clazz = mediaPlayer.getClass();
      Method method = clazz.getMethod("pause");
      method.invoke(mediaPlayer);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  public void prepare() {
    try {
      Class<? extends Object> clazz = mediaPlayer.getClass();
      Method method = clazz.getMethod("prepare");
      method.invoke(mediaPlayer);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  public void prepareAsync() {
    try {
      Class<? extends Object> clazz = mediaPlayer.getClass();
      Method method = clazz.getMethod("prepareAsync");
      method.invoke(mediaPlayer);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  public void release() {
    try {
      Class<? extends Object> clazz = mediaPlayer.getClass();
      Method method = clazz.getMethod("release");
      method.invoke(mediaPlayer);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  public void reset() {
    try {
      Class<? extends Object> clazz = mediaPlayer.getClass();
      Method method = clazz.getMethod("reset");
      method.invoke(mediaPlayer);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  /**
   * int.class matches the primitive parameter of seekTo; Method.invoke unboxes the autoboxed msec.
   */
  public void seekTo(int msec) {
    try {
      Class<? extends Object> clazz = mediaPlayer.getClass();
      Method method = clazz.getMethod("seekTo", new Class[] { int.class });
      method.invoke(mediaPlayer, msec);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  public void setDataSource(String path) {
    try {
      Class<? extends Object> clazz = mediaPlayer.getClass();
      Method method = clazz.getMethod("setDataSource", new Class[] { String.class });
      method.invoke(mediaPlayer, path);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  public void setDisplay(SurfaceHolder sh) {
    try {
      Class<? extends Object> clazz = mediaPlayer.getClass();
      Method method = clazz.getMethod("setDisplay", new Class[] { SurfaceHolder.class });
      method.invoke(mediaPlayer, sh);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  /**
   * The listener type is found by appending "$OnBufferingUpdateListener" to the runtime class
   * name, so the wrapped class itself must declare that nested interface. A subclass of
   * MediaPlayer, for example, yields a nested name that does not exist, and the call throws
   * IllegalArgumentException. Passing the adapter works because it implements both players'
   * listener types.
   */
  public void setOnBufferingUpdateAdapter(MediaPlayerTemplate.OnBufferingUpdateAdapter n) {
    try {
      Method method =
          mediaPlayer.getClass().getMethod(
              "setOnBufferingUpdateListener",
              Class.forName(mediaPlayer.getClass().getName() + "$OnBufferingUpdateListener"));
      method.invoke(mediaPlayer, n);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  /**
   * Same name-built lookup as setOnBufferingUpdateAdapter, for the completion listener.
   */
  public void setOnCompletionAdapter(MediaPlayerTemplate.OnCompletionAdapter n) {
    try {
      Method method =
          mediaPlayer.getClass().getMethod(
              "setOnCompletionListener",
              Class.forName(mediaPlayer.getClass().getName() + "$OnCompletionListener"));
      method.invoke(mediaPlayer, n);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  public void setOnErrorAdapter(MediaPlayerTemplate.OnErrorAdapter n) {
    try {
      Method method =
          mediaPlayer.getClass().getMethod(
              "setOnErrorListener",
              Class.forName(mediaPlayer.getClass().getName() + "$OnErrorListener"));
      method.invoke(mediaPlayer, n);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  /**
   * Same lookup for the info listener; the adapter's boolean goes straight back to whichever
   * player called it.
   */
  public void setOnInfoAdapter(MediaPlayerTemplate.OnInfoAdapter n) {
    try {
      Method method =
          mediaPlayer.getClass().getMethod(
              "setOnInfoListener", Class.forName(mediaPlayer.getClass().getName() + "$OnInfoListener"));
      method.invoke(mediaPlayer, n);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  public void setOnPreparedAdapter(MediaPlayerTemplate.OnPreparedAdapter n) {
    try {
      Method method =
          mediaPlayer.getClass().getMethod(
              "setOnPreparedListener",
              Class.forName(mediaPlayer.getClass().getName() + "$OnPreparedListener"));
      method.invoke(mediaPlayer, n);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }


  public void setOnSeekCompleteAdapter(MediaPlayerTemplate.OnSeekCompleteAdapter n) {
    try {
      Method method =
          mediaPlayer.getClass().getMethod(
              "setOnSeekCompleteListener",
              Class.forName(mediaPlayer.getClass().getName() + "$OnSeekCompleteListener"));
      method.invoke(mediaPlayer, n);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  /**
   * Like the other void forwards, any value returned by the player's method is discarded.
   */
  public void start() {
    try {
      Class<? extends Object> clazz = mediaPlayer.getClass();
      Method method = clazz.getMethod("start");
      method.invoke(mediaPlayer);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  public void stop() {
    try {
      Class<? extends Object> clazz = mediaPlayer.getClass();
      Method method = clazz.getMethod("stop");
      method.invoke(mediaPlayer);
    } catch (Exception e) {
      throw new IllegalArgumentException("No such method.", e);
    }
  }

  /**
   * Both overrides are final and pass the player through unchanged, so subclasses implement only
   * onBufferingUpdateAdapter and receive either player type through it.
   */
  public static abstract class OnBufferingUpdateAdapter implements
      MediaPlayer.OnBufferingUpdateListener,
      HiMediaPlayer.OnBufferingUpdateListener {
    @Override
    public final void onBufferingUpdate(final HiMediaPlayer mp, int percent) {
      this.onBufferingUpdateAdapter(mp, percent);
    }

    @Override
    public final void onBufferingUpdate(final MediaPlayer mp, int percent) {
      this.onBufferingUpdateAdapter(mp, percent);
    }

    /**
     * P is inferred per call and erased to Object, so an implementation that needs the concrete
     * player has to check its type and cast.
     */
    public abstract <P> void onBufferingUpdateAdapter(P mp, int percent);
  }

  public static abstract class OnCompletionAdapter implements MediaPlayer.OnCompletionListener,
      HiMediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(final HiMediaPlayer mp) {
      this.onCompletionAdapter(mp);
    }

    @Override
    public final void onCompletion(final MediaPlayer mp) {
      this.onCompletionAdapter(mp);
    }

    public abstract <P> void onCompletionAdapter(P mp);
  }

  /**
   * The boolean from onErrorAdapter is returned unchanged to the player that reported the error.
   */
  public static abstract class OnErrorAdapter implements MediaPlayer.OnErrorListener,
      HiMediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(final HiMediaPlayer mp, int what, int extra) {
      return this.onErrorAdapter(mp, what, extra);
    }

    @Override
    public final boolean onError(final MediaPlayer mp, int what, int extra) {
      return this.onErrorAdapter(mp, what, extra);
    }

    public abstract <P> boolean onErrorAdapter(P mp, int what, int extra);
  }

  public static abstract class OnInfoAdapter implements MediaPlayer.OnInfoListener,
      HiMediaPlayer.OnInfoListener {
    @Override
    public final boolean onInfo(final HiMediaPlayer mp, int what, int extra) {
      return this.onInfoAdapter(mp, what, extra);
    }

    @Override
    public final boolean onInfo(final MediaPlayer mp, int what, int extra) {
      return this.onInfoAdapter(mp, what, extra);
    }

    public abstract <P> boolean onInfoAdapter(P mp, int what, int extra);
  }

  public static abstract class OnPreparedAdapter implements MediaPlayer.OnPreparedListener,
      HiMediaPlayer.OnPreparedListener {
    @Override
    public final void onPrepared(final HiMediaPlayer mp) {
      this.onPreparedAdapter(mp);
    }

    @Override
    public final void onPrepared(final MediaPlayer mp) {
      this.onPreparedAdapter(mp);
    }

    public abstract <P> void onPreparedAdapter(P mp);
  }

  /**
   * Same funnel for seek completion; as with the other adapters, one instance can be registered on
   * either player.
   */
  public static abstract class OnSeekCompleteAdapter implements MediaPlayer.OnSeekCompleteListener,
      HiMediaPlayer.OnSeekCompleteListener {
    @Override
    public final void onSeekComplete(final HiMediaPlayer mp) {
      this.onSeekCompleteAdapter(mp);
    }

    @Override
    public final void onSeekComplete(final MediaPlayer mp) {
      this.onSeekCompleteAdapter(mp);
    }

    public abstract <P> void onSeekCompleteAdapter(P mp);
  }
}
