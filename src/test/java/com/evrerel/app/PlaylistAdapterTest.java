package com.evrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The track list: rows drawn from the screen's row layout, a tap and a long press reaching the
 * screen, and the row actions each kind of track offers in its context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /** A screen with the list and the listeners, as the four screens set them up. */
    public static class ListScreen extends AndromoActivity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        static Playlist playlist;
        final List<Integer> clicks = new ArrayList<>();
        ContextMenu lastMenu;
        RecyclerView recycler;

        @Override
        protected boolean isParentReachable() {
            return false;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            recycler = (RecyclerView)findViewById(R.id.recycler);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio594811));
        }

        @Override
        public void onItemClick(int position) {
            clicks.add(position);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            lastMenu = menu;
            menu.setHeaderTitle(playlist.getItem(position).title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    private ListScreen screen;

    @Before
    public void setUp() {
        ListScreen.playlist = new Playlist.PlaylistBuilder("ListScreen", "Audio594811/playlist_1")
                .addTracks(new String[] { "intro.wav", "http://127.0.0.1:8011/audio/jazz-hour.wav",
                                "http://127.0.0.1:8011/live" },
                        new String[] { "Intro", "Jazz Hour", "Live" },
                        new String[] { "", "", "" },
                        new String[] { "asset", "file", "stream" })
                .build();
        screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        layOut();
    }

    private void layOut() {
        screen.recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.recycler.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = screen.recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** The groups of the menu a long press on the row builds, in menu order. */
    private List<Integer> menuGroups(int position) {
        screen.lastMenu = null;
        row(position).performLongClick();
        assertNotNull("the screen builds the menu", screen.lastMenu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < screen.lastMenu.size(); i++) {
            assertEquals(position, screen.lastMenu.getItem(i).getItemId());
            groups.add(screen.lastMenu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowsShowTitlesAndTheRowThatPlays() {
        ListScreen.playlist.setCurrentIndex(1);
        ListScreen.playlist.playerState = AudioService.PlaybackState.Playing;
        screen.recycler.getAdapter().notifyDataSetChanged();
        layOut();

        assertEquals(3, screen.recycler.getAdapter().getItemCount());
        assertEquals("Intro", ((TextView)row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Jazz Hour", ((TextView)row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
        View state = row(1).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals("Playing", state.getContentDescription());

        ListScreen.playlist.playerState = AudioService.PlaybackState.Paused;
        screen.recycler.getAdapter().notifyDataSetChanged();
        layOut();
        assertEquals("Paused", row(1).findViewById(R.id.row_state).getContentDescription());
    }

    @Test
    public void tapAndLongPressReachTheScreen() {
        row(2).performClick();
        assertEquals(Arrays.asList(2), screen.clicks);

        // The screen's own entries follow the row actions, under the screen's header.
        assertEquals(Arrays.asList(14, 6), menuGroups(0));
    }

    @Test
    public void contextMenuOffersTheActionsOfEachKindOfTrack() {
        // Not the current row: play; a file on a server can also be downloaded; by its state in
        // the shared cache, a running download can be cancelled and a downloaded copy deleted.
        ListScreen.playlist.setCurrentIndex(0);
        assertEquals(Arrays.asList(14, 11, 12, 6), menuGroups(1));
        AudioCacheMap cache = new AudioCacheMap(10, null);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        cache.setStatus(ListScreen.playlist.getItem(1).url, CacheItem.CacheState.DOWNLOADING);
        assertEquals(Arrays.asList(14, 13, 6), menuGroups(1));
        cache.setDownloaded(ListScreen.playlist.getItem(1).url, true);
        cache.setStatus(ListScreen.playlist.getItem(1).url, CacheItem.CacheState.READY);
        assertEquals(Arrays.asList(14, 19, 6), menuGroups(1));
        AudioCacheService.unregisterCache("audio_cache.dat");

        // The current row while it plays: pause, stop, restart; a live stream cannot restart.
        ListScreen.playlist.playerState = AudioService.PlaybackState.Playing;
        ListScreen.playlist.setCurrentIndex(1);
        assertEquals(Arrays.asList(16, 17, 18, 11, 12, 6), menuGroups(1));
        ListScreen.playlist.setCurrentIndex(2);
        assertEquals(Arrays.asList(16, 17, 6), menuGroups(2));

        // Paused: resume instead of pause; stopped: just play.
        ListScreen.playlist.playerState = AudioService.PlaybackState.Paused;
        ListScreen.playlist.setCurrentIndex(0);
        assertEquals(Arrays.asList(15, 17, 18, 6), menuGroups(0));
        ListScreen.playlist.playerState = AudioService.PlaybackState.Stopped;
        assertEquals(Arrays.asList(14, 6), menuGroups(0));
    }
}
