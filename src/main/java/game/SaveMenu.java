/*
 * Keeps three game slots and one shared record in the record store named by STORE, and draws and
 * drives the load screen. open creates the four records on a first run and caches each slot's
 * level and name in statics that paint and handleKey read. save rewrites the shared record and,
 * inside a level, the current slot. load reads a slot back in exactly the order slotRecord wrote
 * it, and reset reads fields in the order sharedRecord writes them, so any field added to one side
 * must be added to the other at the same place.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The saves, in one record store: records 1 to 3 are the game slots, record 4 the shared part (the
// volume, the settings, the first-run flag and the purchases). Also the load screen.
final class SaveMenu {

	private static final String STORE = "save";
	/**
	 * The shared record is id 4 because open adds the three slot records first, and record ids in
	 * a new store start at 1.
	 */
	private static final int SHARED = 4;

	static String[] slotNames;
	// the level each slot was saved at, -1 for an empty slot
	private static int[] slotLevels = new int[3];

	private final GameState state;
	private final GameCanvas canvas;
	private int selection;
	private byte result;

	SaveMenu(GameState state) {
		this.state = state;
		this.canvas = state.canvas;
	}

	// opens the store, blank on the first run, and reads the slots' names and levels
	void open() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0) {
				// The two bytes 0xFF 0xFF read back as the short -1, so an empty slot is
				// recognised by its level alone and no name is read from it.
				byte[] empty = {-1, -1};
				for (int i = 0; i < 3; i++) {
					store.addRecord(empty, 0, empty.length);
				}
				// The shared record is written from the current values, so reset has a record to
				// read even on the first run.
				byte[] shared = sharedRecord();
				store.addRecord(shared, 0, shared.length);
			}
			slotNames = new String[3];
			for (int i = 0; i < 3; i++) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1)));
				slotLevels[i] = in.readShort();
				// An empty slot takes strings[81], the same string that GameState.hasArchive
				// compares a slot name against.
				slotNames[i] = slotLevels[i] < 0 ? state.strings[81] : in.readUTF();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// loads the shared part
	void reset() {
		try {
			DataInputStream in = read(SHARED);
			canvas.volumeLevel = in.readByte();
			// The last argument of readArray and writeArray picks the element type, as the casts
			// show: 1 for int, 2 for short, 3 for byte.
			state.regenRates = (byte[]) GameCanvas.readArray(in, 0, 3);
			state.musicSetting = in.readByte();
			state.chapter = in.readByte();
			state.stage = in.readByte();
			ResourceFlags.initialized = in.readBoolean();
			canvas.purchaseFlags = (byte[]) GameCanvas.readArray(in, 0, 3);
			canvas.itemFlags = (byte[]) GameCanvas.readArray(in, 0, 3);
			canvas.unlockFlags = (byte[]) GameCanvas.readArray(in, 0, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// writes the shared part, and the game in its slot while one is played
	void save() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			byte[] data = sharedRecord();
			store.setRecord(SHARED, data, 0, data.length);
			// level -1 means no level is being played, so in that case only the shared record is
			// written.
			if (state.level >= 0) {
				data = slotRecord();
				store.setRecord(state.saveSlot + 1, data, 0, data.length);
				// The cached level is updated so the load screen matches the record without
				// reopening the store.
				slotLevels[state.saveSlot] = state.level;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// a new game of the chosen difficulty at the first level, saved in its slot
	void startNewGame() {
		canvas.preloadResMaps(true);
		canvas.applyDifficulty();
		state.startLevel(0, 4, false);
		// The slot's name comes from strings 82 to 84; for example, slot 2 takes strings[84].
		slotNames[state.saveSlot] = state.strings[82 + state.saveSlot];
		save();
	}

	boolean hasSlot(int recordId) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			try {
				// A missing record throws InvalidRecordIDException and a missing store throws
				// RecordStoreNotFoundException, both RecordStoreExceptions, so either case returns
				// false.
				return store.getRecordSize(recordId) > 0;
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return false;
		}
	}

	// the load screen: up and down pick a slot, OK loads a saved one, Back leaves (the canvas
	// passes saving false: saves are made through save())
	void handleKey(boolean saving, int key) {
		if (key == 0) {
			return;
		}
		// The cursor is moved for every nonzero key before the key is checked, so OK acts on the
		// slot under the cursor after that move.
		selection = GameCanvas.moveCursorWrapped(selection, 3, key, 6);
		if (key == -7 || key == -8) {
			// result 2 with pendingAction tells the canvas to read result() and leave the screen.
			result = 2;
			canvas.pendingAction = true;
		} else if ((key == -6 || key == -5 || key == Canvas.KEY_NUM5) && slotLevels[selection] >= 0) {
			try {
				load(selection);
				result = 1;
			} catch (IOException e) {
				e.printStackTrace();
				result = 2;
			}
			canvas.pendingAction = true;
		}
		canvas.resetKeys();
	}

	// 1: a game was loaded, 2: back
	byte result() {
		return result;
	}

	void paint(Graphics g) {
		canvas.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 1248525, 12, 12, 1, 5, 0);
		paintSlots(g, selection);
		ListScreen.drawSoftKeys(g, "OK", "Back", 10, GameCanvas.screenHeight - 4, 16777215);
	}

	// each slot's name and, when used, the name of its level
	void paintSlots(Graphics g, int selected) {
		for (int i = 0; i < 3; i++) {
			int top = 60 + i * 70;
			canvas.drawPanel(g, 30, top, GameCanvas.screenWidth - 60, 56, i == selected ? 0x806000 : 0x404040, 12, 12, 0, 0, -1);
			GameCanvas.drawTwoToneText(slotNames[i], GameCanvas.screenWidth / 2, top + 10, g, 16777215, 0, 17);
			if (slotLevels[i] >= 0) {
				GameCanvas.drawTwoToneText(canvas.getText(7, slotLevels[i]), GameCanvas.screenWidth / 2, top + 30, g, 16777215, 0, 17);
			}
		}
	}

	private void load(int slot) throws IOException {
		DataInputStream in = read(slot + 1);
		int level = in.readShort();
		// The name is skipped because slotNames already holds it from open.
		in.readUTF();
		state.saveSlot = slot;
		state.difficulty = in.readByte();
		// reset replaces the player and clears the achievements and per-map flags, so it must run
		// before anything is read into them; difficulty is read first and survives.
		state.reset();
		GameState.Player player = state.player;
		player.gold = in.readInt();
		// The saved position is applied only after startLevel, which would otherwise move the
		// player to the map's starting point.
		int[] pos = (int[]) GameCanvas.readArray(in, 0, 1);
		player.stats = (short[]) GameCanvas.readArray(in, 0, 2);
		player.experience = (int[]) GameCanvas.readArray(in, 0, 1);
		short[] items = (short[]) GameCanvas.readArray(in, 0, 2);
		// Items are stored flat in triples {item, kind, count}; a null array adds nothing.
		for (int i = 0; items != null && i < items.length; i += 3) {
			player.items.addElement(new short[]{items[i], items[i + 1], items[i + 2]});
		}
		state.achievements = (byte[]) GameCanvas.readArray(in, 0, 3);
		// One array is read per map, and the count is visited.length, so the number of maps must
		// equal what was saved.
		for (int i = 0; i < state.visited.length; i++) {
			state.visited[i] = (byte[]) GameCanvas.readArray(in, 0, 3);
		}
		canvas.applyDifficulty();
		state.startLevel(level, 4, false);
		player.pos[0] = pos[0];
		player.pos[1] = pos[1];
	}

	private byte[] slotRecord() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		GameState.Player player = state.player;
		out.writeShort(state.level);
		out.writeUTF(slotNames[state.saveSlot]);
		out.writeByte(state.difficulty);
		out.writeInt(player.gold);
		GameCanvas.writeArray(out, player.pos, 1);
		GameCanvas.writeArray(out, player.stats, 2);
		GameCanvas.writeArray(out, player.experience, 1);
		// Each carried short[3] is copied to index i * 3; for example, two items fill six shorts.
		short[] items = new short[player.items.size() * 3];
		for (int i = 0; i < player.items.size(); i++) {
			System.arraycopy(player.items.elementAt(i), 0, items, i * 3, 3);
		}
		GameCanvas.writeArray(out, items, 2);
		GameCanvas.writeArray(out, state.achievements, 3);
		for (int i = 0; i < state.visited.length; i++) {
			GameCanvas.writeArray(out, state.visited[i], 3);
		}
		return bytes.toByteArray();
	}

	private byte[] sharedRecord() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(canvas.volumeLevel);
		GameCanvas.writeArray(out, state.regenRates, 3);
		out.writeByte(state.musicSetting);
		out.writeByte(state.chapter);
		out.writeByte(state.stage);
		out.writeBoolean(ResourceFlags.initialized);
		GameCanvas.writeArray(out, canvas.purchaseFlags, 3);
		GameCanvas.writeArray(out, canvas.itemFlags, 3);
		GameCanvas.writeArray(out, canvas.unlockFlags, 3);
		return bytes.toByteArray();
	}

	private static DataInputStream read(int recordId) throws IOException {
		try {
			// The record's bytes are read and the store is closed before the stream over them is
			// returned.
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			byte[] data = store.getRecord(recordId);
			store.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (RecordStoreException e) {
			// Store errors are turned into IOException, so callers handle a single exception type.
			throw new IOException(e.toString());
		}
	}
}
