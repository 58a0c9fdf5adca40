package com.welrerio.welrerio_audio_player.plugin.bean;

/**
 * One audio row of the media store, as MusicDataManager fills it. size is in bytes and time is the
 * duration in milliseconds.
 */
public class Music {
  private String title;
  private String singer;
  private String album;
  private long size;
  private long time;
  private String url;
  private String name;

  public void setTitle(String title) {
    this.title = title;
  }

  public String getSinger() {
    return singer;
  }

  public void setSinger(String singer) {
    this.singer = singer;
  }

  public void setAlbum(String album) {
    this.album = album;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
