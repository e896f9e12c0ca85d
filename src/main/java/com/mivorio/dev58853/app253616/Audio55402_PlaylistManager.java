/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker, and
 * reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus that
 * setStatus writes to both a field and SharedPreferences, so the static query methods can read it
 * from other components. The static currentPlaylist is shared state: LOAD sets it, EXPAND reads it
 * and replaces it with the expanded copy, and SAVE writes it to a file. A CANCEL intent is handled
 * in onStartCommand on the main thread, where it sets flags that the worker checks between steps.
 */
package com.mivorio.dev58853.app253616;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55402_PlaylistManager extends IntentService {
   /**
    * Static, so it can be read through getCurrentPlaylist after this service is destroyed, as long
    * as the process lives; it is written from the worker thread.
    */
   private static Playlist currentPlaylist = null;
   private LocalBroadcastManager broadcastManager;
   /**
    * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
    * by onHandleIntent on the worker, so each side sees the other's latest value.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistFile loader;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile PlaylistStatus status;

   /**
    * The name passed to super names the worker thread. The status stays UNKNOWN in memory only
    * until the first setStatus persists a value.
    */
   public Audio55402_PlaylistManager() {
      super("Audio55402_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
      this.loader = null;
      this.expander = null;
      this.cancelled = false;
   }

   // A max age of 0 accepts a saved playlist of any age.
   static Intent newLoadIntent(Context context, String filename) {
      // Explicit intent to this class; because it always sets a max age, the one-day default in
      // onHandleIntent never applies to it.
      Intent intent = new Intent("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.action.LOAD", null, context, Audio55402_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns a playlist only if the file loads and is fresh enough. Example: timestamp 1000 and
    * now 5000 give age 4000; with maxAgeMillis 3000 the result is STALE and null, while
    * maxAgeMillis 0 accepts it. An age below zero, from a timestamp later than now, is rejected
    * whenever maxAgeMillis is positive.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      // Stored in the field before loading so that a CANCEL or onDestroy can mark this loader
      // cancelled while it works.
      this.loader = new Playlist.PlaylistFile();
      Playlist playlist = null;
      if(this.loader != null) {
         PlaylistStatus failure;
         // Each failure breaks out of this labelled block to the single setStatus below, while
         // success and cancellation return from inside it.
         failed: {
            try {
               // Taken before the load, so age is measured from when loading began.
               long now = System.currentTimeMillis();
               this.loader.load(this, filename);
               // A cancelled loader returns null without a status change, as the caller reports it;
               // a file that holds no playlist is ERROR_LOADING.
               if(!this.loader.isCancelled() && !this.loader.isFailed()) {
                  long age = now - this.loader.timestamp;
                  if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                     playlist = this.loader.read(this);
                     this.setStatus(PlaylistStatus.FRESH);
                     AudioService.onPlaylistLoaded(playlist);
                     return playlist;
                  }

                  failure = PlaylistStatus.STALE;
                  break failed;
               }
               if(this.loader.isFailed()) {
                  failure = PlaylistStatus.ERROR_LOADING;
                  break failed;
               }
            } catch (FileNotFoundException e) {
               failure = PlaylistStatus.NOT_FOUND;
               break failed;
            } catch (IOException e) {
               e.printStackTrace();
               failure = PlaylistStatus.ERROR_LOADING;
               break failed;
            }

            return playlist;
         }

         this.setStatus(failure);
         return playlist;
      } else {
         return playlist;
      }
   }

   /**
    * Reads the key that storeStatus writes, so any ContextWrapper in the app can query it. It
    * falls back to UNKNOWN when nothing is stored, and valueOf throws if the stored text is not a
    * constant name.
    */
   static PlaylistStatus loadStatus(ContextWrapper wrapper) {
      SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager", Context.MODE_PRIVATE);
      return preferences != null?(preferences.contains("STATUS")?PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())):PlaylistStatus.UNKNOWN):PlaylistStatus.UNKNOWN;
   }

   /**
    * Sends the current status field, so callers call setStatus first, as each caller here does.
    * Filename and id extras are left out when null, so receivers find them absent.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Action and broadcast names in this class begin with this prefix; the extra keys use a
    * different one.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.";
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return loadStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as both loading and saving. These checks read the persisted value, so they
    * report the last status set even after the service has stopped.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = loadStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = loadStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename goes straight to ERROR_SAVING, as does an
    * IOException from save. Success sets SAVED and then sends PLAYLIST_SAVED.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Replaces the field so that the CANCEL path reaches this file; onDestroy leaves it alone
         // while the status is SAVING.
         this.loader = new Playlist.PlaylistFile(playlist);
         if(this.loader == null) {
            return;
         }

         failed: {
            try {
               this.loader.save(this, filename);
               this.setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
               e.printStackTrace();
               break failed;
            }

            this.broadcastPlaylistSaved(filename);
            return;
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   // The status is also persisted so other components can query it.
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.storeStatus("STATUS", newStatus);
   }

   /**
    * commit writes synchronously on the calling worker thread, so loadStatus sees the new value as
    * soon as this returns.
    */
   private void storeStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }

   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created before any intent is handled, so all of the broadcast code can rely on it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader that is loading, or saving while the status is not SAVING, is marked cancelled. A
      // pending or running expander is cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
         this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         Intent broadcast;
         if("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.action.LOAD".equals(action)) {
            // Persisted before the filename is checked, so queries see LOADING at once.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME");
            // One day applies only when the extra is absent.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename != null && !"".equals(filename)) {
               Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
               // Any cancel flag on the service, loader or expander discards the result.
               // CANCELLED_LOADING then overwrites whatever status loadPlaylist set.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(loaded != null) {
                     broadcast = new Intent();
                     broadcast.setAction("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // Set before the broadcast, so receivers that call getCurrentPlaylist get the
                     // new playlist.
                     currentPlaylist = loaded;
                     broadcast.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME", filename);
                     broadcast.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  } else {
                     broadcast = new Intent();
                     broadcast.setAction("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                     // ERROR_LOADING.
                     broadcast.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.STATUS", this.status.name());
                     broadcast.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME", filename);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }

               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Read once, so a change to the static field during this pass does not affect it.
            Playlist original = currentPlaylist;
            if(original != null) {
               String playlistId = original.id;
               boolean saveAfterExpanding = false;
               // Each id defaults to 0, which getStringArray cannot resolve, so callers must
               // supply all four.
               int filesResId = intent.getIntExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME");
               // A save needs both the flag and a filename that is not empty. A null filename
               // passes this check, but savePlaylist then reports ERROR_SAVING.
               if(!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               }

               Playlist expanded;
               // An earlier CANCEL is reported here and nothing is built; the final else below
               // skips a second error in that case.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, original.id);
                  expanded = null;
               } else if(original != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The builder takes the id and title from the original; folder, description,
                     // path and options are copied below.
                     this.expander = new Playlist.PlaylistBuilder(original.id, original.title);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = this.expander;
                        builder.folder = original.folder;
                        builder.description = original.description;
                        builder.path = original.path;
                        builder.options = original.options;
                        // The four resource arrays go to withEntries as parallel lists.
                        expanded = builder.withEntries(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // Cancellation wins over a finished build: the expanded playlist is dropped and
               // currentPlaylist keeps the original.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist, before currentPlaylist is
                  // replaced by it.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     broadcast = new Intent();
                     broadcast.setAction("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     broadcast.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }

                  // Runs after the EXPANDED broadcast. savePlaylist then moves the status through
                  // SAVING to SAVED or ERROR_SAVING, overwriting EXPANDED.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, filename);
                  }
               } else if(!this.cancelled) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               // With no current playlist to expand, the error carries neither a filename nor an
               // id.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; when there is none, savePlaylist reports
            // ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME"));
         } else {
            "com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.action.CANCEL".equals(action);
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.action.CANCEL".equals(action)) {
            // Never reset, so later intents handled by this instance are treated as cancelled.
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
