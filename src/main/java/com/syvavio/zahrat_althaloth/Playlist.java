package com.syvavio.zahrat_althaloth;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A play list: its tracks, where they come from, and the rules that choose the next one. */
public class Playlist {

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL: the user asked for another track; AUTOMATIC: the last one ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Keys of {@link #options}. */
    private static final String OPTION_FOLDER = "folder";
    private static final String OPTION_CLASS_NAME = "className";

    public String playlistId;
    public String name;
    public String folder;
    public String source;
    public String className;
    public String author;
    public String description;
    public String extra;
    public Map<String, String> options = new HashMap<>();
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaylistExpander.ExpanderState expandMode;
    public AudioService.State playerState = AudioService.State.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    private int currentIndex = -1;

    Playlist() {
    }

    /** A play list read by the file. */
    public Playlist(PlaylistFile file, Context context, byte flags) {
        Playlist p = file.playlist;
        playlistId = p.playlistId;
        name = p.name;
        folder = p.folder;
        source = p.source;
        className = p.className;
        author = p.author;
        description = p.description;
        extra = p.extra;
        options = p.options;
        playMode = p.playMode;
        repeatMode = p.repeatMode;
        loadMode = p.loadMode;
        expandMode = p.expandMode;
        playerState = p.playerState;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        currentIndex = p.currentIndex;
    }

    /** Play lists are built on demand: nothing to load ahead. */
    public static void ensureLoaded() {
    }

    /** Whether the play list is expanded and saved by the play list manager, or built at once. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The download cache's key of a track: its address. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Draws a new random order for shuffle play. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The place of a track in the order of play. */
    private int positionOf(int index) {
        return playMode == PlayMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    /** The track at a place in the order of play. */
    private int indexAt(int position) {
        return playMode == PlayMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    private void checkShuffleOrder() {
        if (playMode == PlayMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size()))
            shuffle();
    }

    /**
     * Moves to the track that follows. An automatic advance repeats the track under ONE_TRACK;
     * after the last track only ALL_TRACKS wraps to the first.
     *
     * @return false when there is no next track.
     */
    public boolean moveToNext(AdvanceMode mode) {
        if (size() == 0)
            return false;
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        checkShuffleOrder();
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the track before; before the first only ALL_TRACKS wraps to the last. */
    public boolean moveToPrevious() {
        if (size() == 0)
            return false;
        checkShuffleOrder();
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Track i of the four parallel resource arrays. */
    private static AudioItem newItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        return new AudioItem(files[i],
                             i < titles.length ? titles[i] : "",
                             i < descriptions.length ? descriptions[i] : "",
                             AudioItem.Type.fromName(i < types.length ? types[i] : null));
    }

    /** Builds a play list at once, from the track arrays if it is given them. */
    public static class PlaylistExpander {

        public enum ExpanderState { FROM_RESOURCES }

        public String path;
        public ExpanderState state;
        public LoadMode loadMode;
        public PlayMode playMode;
        public RepeatMode repeatMode;
        public String className;
        private final Context context;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = path;
            playlist.folder = path;
            playlist.source = path;
            playlist.name = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
            playlist.className = className;
            playlist.expandMode = state;
            playlist.loadMode = loadMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.options.put(OPTION_FOLDER, path);
            playlist.options.put(OPTION_CLASS_NAME, className);
            for (int i = 0; i < files.length; i++)
                playlist.items.add(newItem(files, titles, descriptions, types, i));
            playlist.checkShuffleOrder();
            return playlist;
        }
    }

    /** Expands a play list from its track arrays, in the play list manager's thread; can be cancelled. */
    public static class Expander {

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State state = State.PENDING;
        public String name;
        public String author;
        public String description;
        public String extra;
        private final String playlistId;
        private final Map<String, String> options;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String playlistId, Map<String, String> options) {
            this.playlistId = playlistId;
            this.options = options;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Expander expandFiles(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled())
                state = State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                items.add(newItem(files, titles, descriptions, types, i));
            return this;
        }

        /** The expanded play list, or null once cancelled. */
        public Playlist build() {
            if (isCancelled())
                return null;
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.options = options;
            playlist.folder = options.get(OPTION_FOLDER);
            playlist.source = playlist.folder;
            playlist.className = options.get(OPTION_CLASS_NAME);
            playlist.name = name;
            playlist.author = author;
            playlist.description = description;
            playlist.extra = extra;
            playlist.expandMode = PlaylistExpander.ExpanderState.FROM_RESOURCES;
            playlist.items = items;
            state = State.DONE;
            return playlist;
        }
    }

    /** Reads and writes a play list, with the time it was written. */
    public static class PlaylistFile {

        public enum State { READING, WRITING, DONE, FAILED, CANCELLED }

        /** Marks the start of a play list file. */
        private static final int MAGIC = 0x504c5354;

        public volatile State state;
        public long timestamp;
        private final Playlist playlist;

        public PlaylistFile() {
            this(new Playlist());
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String fileName) throws IOException {
            state = State.READING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                if (in.readInt() != MAGIC)
                    throw new IOException("Not a play list file: " + fileName);
                timestamp = in.readLong();
                Playlist p = playlist;
                p.playlistId = readString(in);
                p.name = readString(in);
                p.folder = readString(in);
                p.source = readString(in);
                p.className = readString(in);
                p.author = readString(in);
                p.description = readString(in);
                p.extra = readString(in);
                p.playMode = PlayMode.valueOf(in.readUTF());
                p.repeatMode = RepeatMode.valueOf(in.readUTF());
                p.loadMode = LoadMode.valueOf(in.readUTF());
                String expandMode = readString(in);
                p.expandMode = expandMode != null ? PlaylistExpander.ExpanderState.valueOf(expandMode) : null;
                p.playerState = AudioService.State.valueOf(in.readUTF());
                p.currentIndex = in.readInt();
                for (int n = in.readInt(); n > 0; n--)
                    p.options.put(in.readUTF(), readString(in));
                for (int n = in.readInt(); n > 0 && !isCancelled(); n--) {
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in),
                                                   AudioItem.Type.valueOf(in.readUTF()));
                    item.album = readString(in);
                    item.artist = readString(in);
                    item.year = readString(in);
                    p.items.add(item);
                }
                int n = isCancelled() ? -1 : in.readInt();
                if (n >= 0) {
                    p.shuffleOrder = new ArrayList<>();
                    for (; n > 0; n--)
                        p.shuffleOrder.add(in.readInt());
                }
                if (!isCancelled())
                    state = State.DONE;
            } catch (IOException | IllegalArgumentException e) {
                if (!isCancelled())
                    state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            timestamp = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeLong(timestamp);
            writeString(out, p.playlistId);
            writeString(out, p.name);
            writeString(out, p.folder);
            writeString(out, p.source);
            writeString(out, p.className);
            writeString(out, p.author);
            writeString(out, p.description);
            writeString(out, p.extra);
            out.writeUTF(p.playMode.name());
            out.writeUTF(p.repeatMode.name());
            out.writeUTF(p.loadMode.name());
            writeString(out, p.expandMode != null ? p.expandMode.name() : null);
            out.writeUTF(p.playerState.name());
            out.writeInt(p.currentIndex);
            out.writeInt(p.options.size());
            for (Map.Entry<String, String> option : p.options.entrySet()) {
                out.writeUTF(option.getKey());
                writeString(out, option.getValue());
            }
            out.writeInt(p.size());
            for (AudioItem item : p.items) {
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                out.writeUTF(item.type.name());
                writeString(out, item.album);
                writeString(out, item.artist);
                writeString(out, item.year);
            }
            out.writeInt(p.shuffleOrder != null ? p.shuffleOrder.size() : -1);
            if (p.shuffleOrder != null)
                for (int index : p.shuffleOrder)
                    out.writeInt(index);
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null)
                out.writeUTF(s);
        }
    }
}
