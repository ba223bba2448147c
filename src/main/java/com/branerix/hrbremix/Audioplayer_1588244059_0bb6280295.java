/*
 * Drives the playlist services through local broadcasts and runs a track-info lookup for each
 * tapped track. onCreate registers playlistReceiver and then asks for PLAYLIST_FILE. The receiver
 * replaces the grid's tracks with the current playlist's items. A tap starts a Downloader whose
 * result comes back through handleLoadResult, which reads the tags off the main thread and then,
 * on the main thread, fills the info fields that dialog 2 is built from. trackInfoLookup marks the
 * live lookup: cancelling sets it to null, and handleLoadResult drops any result that does not
 * match it.
 */
package com.branerix.hrbremix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The player: shows the current playlist's tracks in a grid and, for a tapped track, its tags in
 * the item info dialog (2) after the getting-track-info dialog (3). The playlist is loaded from
 * PLAYLIST_FILE, or expanded from the bundled arrays and saved there when there is none.
 */
public class Audioplayer_1588244059_0bb6280295 extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    private static final String TAG = "Audioplayer";

    /**
     * A download error message, logged by handleLoadResult when a lookup ends with no file;
     * showTrackInfo clears it, so an earlier lookup's message is not reported for a new one.
     */
    String progressMessage;
    /**
     * Stays false until a lookup result has filled the info fields; onCreateDialog builds no
     * dialog 2 before that.
     */
    boolean itemInfoReady;
    /**
     * The info fields hold the text of dialog 2: the result handlers write them, and
     * updateItemInfoDialog copies them into the dialog's views.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;

    /**
     * Starts empty, so the adapter shows no rows until a playlist broadcast replaces the list.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    private RecyclerView trackList;
    /** The running track-info lookup; null once it is over or cancelled. */
    private Downloader trackInfoLookup;
    /** Dialog 2's content while dialog 2 exists. */
    private View itemInfoView;

    /**
     * The filter in onCreate admits only four actions, so the final else branch covers
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioPlayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // With no saved playlist, a Playlist with the id and name from resources is made
                // current, then filled by expanding the bundled arrays; EXTRA_SAVE_FILE_FLAG
                // together with PLAYLIST_FILE asks for the result to be saved there, where
                // onCreate looks for it.
                AudioPlayerPlaylistManager.setCurrentPlaylist(
                        new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
                startService(new Intent(AudioPlayerPlaylistManager.ACTION_EXPAND_PLAYLIST, null, context,
                        AudioPlayerPlaylistManager.class)
                        .putExtra(AudioPlayerPlaylistManager.EXTRA_FILES_RESOURCE_ID, R.array.playlist_files)
                        .putExtra(AudioPlayerPlaylistManager.EXTRA_TITLES_RESOURCE_ID, R.array.playlist_titles)
                        .putExtra(AudioPlayerPlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID,
                                R.array.playlist_descriptions)
                        .putExtra(AudioPlayerPlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID,
                                R.array.playlist_track_types)
                        .putExtra(AudioPlayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                        .putExtra(AudioPlayerPlaylistManager.EXTRA_SAVE_FILE_FLAG, true));
            } else if (AudioPlayerPlaylistManager.BROADCAST_ERROR.equals(action)) {
                Toast.makeText(context, R.string.playlist_error, Toast.LENGTH_LONG).show();
            } else {
                // The playlist is read from AudioPlayerPlaylistManager rather than from the
                // intent; a null there leaves the grid as it was.
                Playlist playlist = AudioPlayerPlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    tracks = playlist.items;
                    // The adapter reads tracks directly, so without this call the grid would keep
                    // showing the old rows.
                    trackList.getAdapter().notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(new TrackAdapter());
        IntentFilter filter = new IntentFilter(AudioPlayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioPlayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioPlayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(AudioPlayerPlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load service is started below, so that a quick
        // reply broadcast is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioPlayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps any later broadcast from touching trackList of a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // A cancel request is sent only while a load is still running.
        if (AudioPlayerPlaylistManager.isLoading(this)) {
            startService(new Intent(AudioPlayerPlaylistManager.ACTION_CANCEL_PLAYLIST_LOAD, null, this,
                    AudioPlayerPlaylistManager.class));
        }
        // With trackInfoLookup null, a result that still arrives is dropped by the check in
        // handleLoadResult.
        cancelTrackInfoLookup(this);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Nothing to show before a lookup has filled the fields, as after a restart.
                if (!itemInfoReady) {
                    return null;
                }
                // The view is kept, so later updateItemInfoDialog calls can write into this dialog
                // until resetItemInfoDialog drops it.
                itemInfoView = getLayoutInflater().inflate(R.layout.item_info, null);
                updateItemInfoDialog(this);
                return new AlertDialog.Builder(this).setTitle(R.string.item_info).setView(itemInfoView)
                        .setPositiveButton(android.R.string.ok, null).create();
            case 3:
                // One LookupCanceller serves both the Cancel button and the dialog being
                // cancelled, so either one stops the lookup.
                LookupCanceller canceller = new LookupCanceller();
                return new AlertDialog.Builder(this).setMessage(R.string.getting_track_info)
                        .setNegativeButton(android.R.string.cancel, canceller).setOnCancelListener(canceller)
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /** Runs the track-info job for a tapped track. */
    private void showTrackInfo(AudioItem item) {
        progressMessage = null;
        // The lookup is stored before it starts, so that handleLoadResult can match its result by
        // item; a result from an earlier lookup for another item fails that match.
        trackInfoLookup = new Downloader(this, item, new Audioplayer_1588244059_0bb6280295_LoadListener(this, item));
        // Dialog 3 is shown before the download starts, and its Cancel ends the lookup.
        showDialog(3);
        trackInfoLookup.start();
    }

    /**
     * Called on the download's thread: reads the downloaded file's tags there, then hands them on
     * the main thread to the listener that shows them, unless the lookup was cancelled meanwhile.
     */
    static void handleLoadResult(final Audioplayer_1588244059_0bb6280295 player, final AudioItem item,
            final LoadResult result) {
        // The tags are read here, on the calling thread, before the hop to the main thread;
        // readTrackInfo also deletes the file.
        final TrackInfo trackInfo = result.file != null ? readTrackInfo(result.file) : null;
        player.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dropped when the lookup was cancelled (null) or replaced by one for another
                // item, so a late result opens no dialog.
                if (player.trackInfoLookup == null || player.trackInfoLookup.item != item) {
                    return;
                }
                // There are three outcomes: no file gives the error toast; a file with none of the
                // three tags shows the title and description only; anything else shows the tags.
                if (result.file == null) {
                    Log.w(TAG, "Unable to get track info for " + item.location + ": " + player.progressMessage);
                    // Cleared here so that a later cancel has nothing to stop; the other two
                    // branches do not clear it at this point.
                    player.trackInfoLookup = null;
                    new Audioplayer_1588244059_0bb6280295_TrackInfoErrorRunnable(player).run();
                } else if (trackInfo == null) {
                    new Audioplayer_1588244059_0bb6280295_ShowTrackRunnable(player, item).run();
                } else {
                    new Audioplayer_1588244059_0bb6280295_TrackInfoListener(player, item).onTrackInfo(trackInfo);
                }
            }
        });
    }

    /** The file's artist, album and genre tags, or null when it has none of them; deletes the file. */
    private static TrackInfo readTrackInfo(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // For example, a file with only a genre tag gives a TrackInfo whose artist and album
            // are null; a null value passed to setInfoField is hidden, since
            // TextUtils.isEmpty(null) is true.
            return artist == null && album == null && genre == null ? null : new TrackInfo(artist, album, genre);
        } catch (RuntimeException e) {
            return null; // not a file the retriever can read
        } finally {
            try {
                // release is declared to throw IOException; it is only logged here, so that the
                // delete below still runs.
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
            // The download is used only for its tags, so the file is deleted whatever the outcome,
            // including when setDataSource throws.
            file.delete();
        }
    }

    /** Stops the running lookup, so no later result of it shows a dialog. */
    static void cancelTrackInfoLookup(Audioplayer_1588244059_0bb6280295 player) {
        if (player.trackInfoLookup != null) {
            player.trackInfoLookup.cancel();
            // Setting the field to null after cancelling makes handleLoadResult drop any result
            // already queued on the main thread.
            player.trackInfoLookup = null;
        }
    }

    /** Puts the info fields into dialog 2, if it exists. */
    static void updateItemInfoDialog(Audioplayer_1588244059_0bb6280295 player) {
        // itemInfoView is null before onCreateDialog inflates dialog 2 and after
        // resetItemInfoDialog, so calls at those times write nothing; onCreateDialog calls this
        // again once the view exists.
        if (player.itemInfoView != null) {
            // The title and description take no label (0) and are shown as they are; the other
            // four fields are formatted into their label strings.
            player.setInfoField(R.id.info_title, 0, player.infoTitle);
            player.setInfoField(R.id.info_artist, R.string.info_artist, player.infoArtist);
            player.setInfoField(R.id.info_album, R.string.info_album, player.infoAlbum);
            player.setInfoField(R.id.info_genre, R.string.info_genre, player.infoGenre);
            player.setInfoField(R.id.info_comment, R.string.info_comment, player.infoComment);
            player.setInfoField(R.id.info_description, 0, player.infoDescription);
        }
    }

    /** Drops dialog 2, so the next showDialog(2) builds it afresh from the info fields. */
    static void resetItemInfoDialog(Audioplayer_1588244059_0bb6280295 player) {
        player.removeDialog(2);
        // The view is dropped along with the dialog, so that updateItemInfoDialog does not write
        // into the views of a removed dialog.
        player.itemInfoView = null;
    }

    /** Shows a field with its label (none when 0), or hides it when it is empty. */
    private void setInfoField(int viewId, int labelId, String value) {
        TextView field = itemInfoView.findViewById(viewId);
        // For example, the genre field with value "Jazz" gets getString(R.string.info_genre,
        // "Jazz"), which is the label's format filled in with the value.
        field.setText(labelId == 0 ? value : getString(labelId, value));
        // An empty or null value hides the row, so a blank artist, album or genre leaves no bare
        // label.
        field.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }

    /** Dialog 3's Cancel button and its cancelling both stop the lookup. */
    private final class LookupCanceller implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            cancelTrackInfoLookup(Audioplayer_1588244059_0bb6280295.this);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancelTrackInfoLookup(Audioplayer_1588244059_0bb6280295.this);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The receiver can replace tracks at any time; each bind reads the current list, which
            // is why every replacement is followed by notifyDataSetChanged.
            AudioItem track = tracks.get(position);
            holder.title.setText(track.title);
            holder.description.setText(track.description);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_title);
            description = row.findViewById(R.id.track_description);
            row.setOnClickListener(this);
        }

        @Override
        public void onClick(View row) {
            // getAdapterPosition returns NO_POSITION while the holder has no current position, for
            // example right after notifyDataSetChanged and before the next layout; a tap at such a
            // time is ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                showTrackInfo(tracks.get(position));
            }
        }
    }
}
