/*
 * Reads every audio entry in external MediaStore storage, sorted by title, into Music beans, one
 * bean per cursor row. Title, artist, album, size, duration, a content URI built from the row id,
 * and the display name without its extension are copied into each bean. The cursor is closed after
 * the loop. When no resolver or cursor is available, an empty list is returned instead.
 */
package com.welrerio.welrerio_audio_player;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.welrerio.welrerio_audio_player.plugin.bean.Music;

import java.util.ArrayList;

public class MusicDataManager {

  public static ArrayList<Music> getMusicData(Context context) {
    ArrayList<Music> musics = new ArrayList<>();
    ContentResolver resolver = context.getContentResolver();
    if (resolver == null) {
      // Both early exits return an empty list rather than null, so callers can iterate over the
      // result without a check.
      return musics;
    }
    // 检索所有音频文件，按标题排序
    Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.AudioColumns.TITLE);
    if (cursor == null) {
      return musics;
    }
    // Rows are visited by position from 0 to getCount() - 1, so each row yields exactly one Music.
    for (int i = 0, len = cursor.getCount(); i < len; i++) {
      // 游标移动到指定位置，然后进行数据获取
      cursor.moveToPosition(i);
      Music music = new Music();
      String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
      String singer = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
      // MediaStore's "<unknown>" artist placeholder is replaced with a readable label.
      if ("<unknown>".equals(singer)) {
        singer = "Unknown Artist";
      }
      String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
      // The file size is in bytes. The duration below is in milliseconds and becomes the time
      // field.
      long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE));
      long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
      long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
      // 获取音频文件uri
      String uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString();

      String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
      name = getFileNameNoEx(name);
      // 将获取的音频数据，装入music自定义的bean中
      music.setTitle(title);
      music.setSinger(singer);
      music.setAlbum(album);
      music.setSize(size);
      music.setTime(duration);
      music.setUrl(uri);
      music.setName(name);
      musics.add(music);
    }
    cursor.close();
    return musics;
  }

  /**
   * 去除扩展名
   */
  public static String getFileNameNoEx(String filename) {
    // Null and empty names are returned unchanged.
    if ((filename != null) && (filename.length() > 0)) {
      int dot = filename.lastIndexOf('.');
      // Only the last extension is removed. For example, "song.live.mp3" becomes "song.live",
      // ".mp3" becomes "", and a name with no dot is returned as it is.
      if ((dot > -1) && (dot < (filename.length()))) {
        return filename.substring(0, dot);
      }
    }
    return filename;
  }
}
