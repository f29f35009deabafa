/*
 * Reads a fixed binary layout from a data stream: five header ints, then two blocks of the same
 * shape. Each block holds three ints followed by two ChunkTables, and both tables are loaded with
 * the block's third int as their count. Getters return the loaded values by index. release() drops
 * every table and array, after which load() and the getters would hit null fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SaveFile {
	private int[] header;
	private int[] firstCounts;
	private ChunkTable firstBlockA;
	private ChunkTable firstBlockB;
	
	private int[] secondCounts;
	private ChunkTable secondBlockA;
	private ChunkTable secondBlockB;
	
	public SaveFile() {
		init();
	}
	
	private void init() {
		header = new int[5];
		firstCounts = new int[3];
		secondCounts = new int[3];
		firstBlockA = new ChunkTable();
		firstBlockB = new ChunkTable();
		secondBlockA = new ChunkTable();
		secondBlockB = new ChunkTable();
	}
	
	public final void release() {
		if (secondBlockB != null) {
			secondBlockB.release();
			secondBlockB = null;
		}
		
		if (secondBlockA != null) {
			secondBlockA.release();
			secondBlockA = null;
		}
		
		if (firstBlockB != null) {
			firstBlockB.release();
			firstBlockB = null;
		}
		
		if (firstBlockA != null) {
			firstBlockA.release();
			firstBlockA = null;
		}
		
		secondCounts = null;
		firstCounts = null;
		header = null;
		
		System.gc();
	}
	
	public final void load(DataInputStream dis) throws IOException {
		// ヘッダ（int 5 個）
		for (int i = 0; i < header.length; i++) {
			header[i] = dis.readInt();
		}
		
		// 1つ目のブロック（int 3 個の後にテーブル 2 つ、件数は 3 個目の値）
		for (int i = 0; i < header.length; i++) {
			// Slots 0 to 2 are read before slot 3, so the count taken from slot 2 is already set
			// when both tables load; with firstCounts[2] = 7, each table reads 7 entries.
			if (i == 3) {
				firstBlockA.load(dis, firstCounts[2]);
			}
			else if (i == 4) {
				firstBlockB.load(dis, firstCounts[2]);
			}
			else {
				firstCounts[i] = dis.readInt();
			}
		}
		
		// 2つ目のブロック（同じ形式）
		for (int i = 0; i < header.length; i++) {
			if (i == 3) {
				secondBlockA.load(dis, secondCounts[2]);
			}
			else if (i == 4) {
				secondBlockB.load(dis, secondCounts[2]);
			}
			else {
				secondCounts[i] = dis.readInt();
			}
		}
	}
	
	/**
	 * Valid indexes are 0 to 4; others throw ArrayIndexOutOfBoundsException.
	 */
	public final int getHeaderValue(int i) {
		return header[i];
	}
	
	public final int getFirstCount(int i) {
		return firstCounts[i];
	}
	
	/**
	 * Index 3 selects the first table and any other index selects the second, matching the slots
	 * used in load().
	 */
	public final ChunkTable getFirstBlock(int i) {
		if (i == 3) {
			return firstBlockA;
		}
		else {
			return firstBlockB;
		}
	}
	
	public final int getSecondCount(int i) {
		return secondCounts[i];
	}
	
	public final ChunkTable getSecondBlock(int i) {
		if (i == 3) {
			return secondBlockA;
		}
		else {
			return secondBlockB;
		}
	}
}
