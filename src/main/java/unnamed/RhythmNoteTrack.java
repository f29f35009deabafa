/*
 * Converts stage note data from the context's SaveFile into tick times. Once startTick holds a
 * non-negative tick, a section index advances each tick as those times pass. Each section change
 * runs a volume phase machine on flag array 1 and may play a phrase chosen through flag array 0,
 * both owned by the context. draw scrolls notes of type 1 toward the line at y 216, and checkHit
 * rates the current tick against nearby notes. load must run after stageInfo is set; load and stop
 * both set startTick to -1.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RhythmNoteTrack implements GameConstants, Tables, TableConstants {

	private GameContext context;
	public boolean running;
	/**
	 * -1 means timing has not started, and advanceSection does nothing until this field is set to
	 * a non-negative tick.
	 */
	public int startTick;
	public int tick;
	public int nextIndex;
	public int scrollDistance;
	public int speed;
	/**
	 * Fixed length of the three time arrays. load writes chunk count times note count entries,
	 * which must stay within 512.
	 */
	public int capacity;
	public int[] hitTimes;
	public int[] slideTimes;
	public int[] hitTypes;
	public int sectionCount;
	public int sectionIndex;
	public boolean sectionChanged;
	public int lastHit;
	public boolean hitInRange;

	public RhythmNoteTrack(GameContext context) {
		this.capacity = 512;
		this.speed = 20;
		this.context = context;
		this.hitTimes = new int[this.capacity];
		this.hitTypes = new int[this.capacity];
		this.slideTimes = new int[this.capacity];
		this.reset();
	}

	public final void reset() {
		this.running = false;
		this.hitInRange = false;
		this.lastHit = 0;

		for(int index = 0; index < this.capacity; ++index) {
			// -1 marks an unused slot.
			this.hitTimes[index] = -1;
			this.hitTypes[index] = -1;
			this.slideTimes[index] = -1;
		}

	}

	public final void load() {
		SaveFile saveFile;
		if((saveFile = this.context.stageInfo) == null) {
			return;
		}

		this.reset();
		this.sectionCount = saveFile.getFirstCount(0);
		int noteCount = saveFile.getFirstCount(2);
		ChunkTable firstBlock;
		int chunkCount = (firstBlock = saveFile.getFirstBlock(3)).valueCount;
		this.scrollDistance = 0;
		TypedTable firstChunk = firstBlock.getChunk(firstBlock.getValue(0));

		for(int note = 0; note < noteCount; ++note) {
			// With speed 20, four notes of length 100 give 20 each, 80 in total, and 8 after the
			// division by 10.
			int step = firstChunk.get(1, note) * 10 * this.speed / 1000;
			this.scrollDistance += step;
		}

		this.scrollDistance /= 10;
		int hitIndex = 0;
		int hitTotal = 0;

		// accumulate note lengths in tenths, rounding half up
		for(int chunk = 0; chunk < chunkCount; ++chunk) {
			TypedTable table = firstBlock.getChunk(firstBlock.getValue(chunk));

			for(int note = 0; note < noteCount; ++note) {
				int length = table.get(1, note);
				int type = table.get(2, note);
				// With speed 20, a length of 50 scales to 100 and adds 10 to hitTotal, giving a
				// time of 1. A second such note makes hitTotal 20 and the time 2.
				int scaled = length * 10 * this.speed / 100;
				hitTotal += scaled / 10 + (4 < scaled % 10?1:0);
				this.hitTimes[hitIndex] = hitTotal / 10 + (4 < hitTotal % 10?1:0);
				this.hitTypes[hitIndex] = type;
				++hitIndex;
			}
		}

		int slideNoteCount = saveFile.getSecondCount(2);
		ChunkTable secondBlock;
		int slideChunkCount = (secondBlock = saveFile.getSecondBlock(3)).valueCount;
		int slideIndex = 0;
		int slideTotal = 0;

		for(int chunk = 0; chunk < slideChunkCount; ++chunk) {
			TypedTable table = secondBlock.getChunk(secondBlock.getValue(chunk));

			for(int note = 0; note < slideNoteCount; ++note) {
				// Same rounding as hit times, but taken from the second block and storing no type.
				int scaled = table.get(1, note) * 10 * this.speed / 100;
				slideTotal += scaled / 10 + (4 < scaled % 10?1:0);
				this.slideTimes[slideIndex] = slideTotal / 10 + (4 < slideTotal % 10?1:0);
				++slideIndex;
			}
		}

		this.sectionIndex = 0;
		this.tick = this.startTick = -1;
		this.nextIndex = -1;
	}

	public final void start() {
		this.sectionIndex = 0;
		this.tick = -1;
		this.running = true;
		this.sectionChanged = false;
	}

	public final void stop() {
		this.sectionIndex = 0;
		this.tick = this.startTick = -1;
		this.running = false;
		this.sectionChanged = false;
	}

	public final void tick() {
		if(!this.running) {
			return;
		}

		this.advanceSection();
	}

	private void advanceSection() {
		if(this.startTick < 0) {
			return;
		}

		++this.tick;
		int elapsed = this.tick - this.startTick;
		int previousIndex = this.sectionIndex;
		// Advances at most one section per tick: with startTick 100 and hitTimes[0] 10, tick 110
		// moves to index 1.
		if(elapsed < this.hitTimes[this.sectionIndex]) {
			return;
		}

		// Clamped at the last section, so past the end sectionChanged stays false and nothing
		// below runs.
		this.sectionIndex = Math.min(this.sectionIndex + 1, this.sectionCount - 1);
		this.sectionChanged = previousIndex != this.sectionIndex;
		if(this.sectionChanged) {
			SoundController sound = this.context.controller;
			SaveFile saveFile = this.context.stageInfo;
			int[] sectionState = this.context.getFlagArray(0);
			int[] volumeState = this.context.getFlagArray(1);
			// Phase 1 jumps to 4 if volumeState[0] is 0, and otherwise moves to 2 when
			// sectionState[2] is a multiple of getFirstCount(1). Phase 2 waits for volumeState[0]
			// to be 0, 3 fades over five steps, 4 stops track 0, 5 restores full volume, and 0
			// idles.
			switch(volumeState[1]) {
			case 0:
				break;
			case 1:
				if(volumeState[0] == 0) {
					volumeState[1] = 4;
				} else if(sectionState[2] % saveFile.getFirstCount(1) == 0) {
					++volumeState[1];
				}
				break;
			case 2:
				if(volumeState[0] == 0) {
					++volumeState[1];
				}
				break;
			case 3:
				// With volumeState[3] at 5 and a level of 50 this gives 5*20*50/100 = 50; full
				// volume is volumeState[3]*20.
				int volume = volumeState[3] * 20 * TrackData.volumeLevels[volumeState[2]] / 100;
				sound.setTrackVolume(0, volume);
				++volumeState[2];
				if(5 <= volumeState[2]) {
					volumeState[1] = 4;
				}
				break;
			case 4:
				sound.stopSound(0);
				volumeState[2] = 0;
				volumeState[1] = 0;
				sectionState[3] = 0;
				break;
			case 5:
				sound.setTrackVolume(0, volumeState[3] * 20);
				volumeState[2] = 0;
				volumeState[1] = 0;
				break;
			}

			// Plays while the sectionState[5] counter is above 0 and sectionState[3] is 0. Block 3
			// takes phrases from group 3 and any other block from group 4.
			if(sectionState[3] == 0 && 0 < sectionState[5]) {
				int blockIndex = sectionState[1];
				ChunkTable block;
				int chunkId = (block = saveFile.getFirstBlock(blockIndex)).getValue(sectionState[6]);
				int soundIndex = block.getChunk(chunkId).get(0, sectionState[2]);
				sound.playSoundAt(3, (blockIndex == 3?this.context.getPhraseLoaders(3):this.context.getPhraseLoaders(4))[soundIndex]);
				sound.playTrackSound(3, 1, 0);
				--sectionState[5];
				// Cleared so that callers reading sectionChanged do not also act on this change.
				this.sectionChanged = false;
			}

			++sectionState[2];
			// At getFirstCount(2) the row wraps to 0, and sectionState[6] moves to the next chunk,
			// wrapping at the block's valueCount.
			if(saveFile.getFirstCount(2) <= sectionState[2]) {
				ChunkTable currentBlock = saveFile.getFirstBlock(sectionState[1]);
				sectionState[6] = (sectionState[6] + 1) % currentBlock.valueCount;
				sectionState[2] = 0;
			}

		}
	}

	public final void draw(ScreenPainter painter) {
		Image[] images = this.context.getImages(0);
		painter.setColor(0);
		painter.fillRect(46, 0, images[22].getWidth(), 240, 1);
		painter.setRgb(25, 82, 5);
		painter.fillRect(45, 0, 1, 240, 1);
		painter.setColor(0);
		painter.fillRect(166, 0, images[22].getWidth() - 1, 240, 0);
		painter.setRgb(25, 82, 5);
		painter.fillRect(166, 0, 1, 240, 0);
		if(this.tick >= 0 && this.running) {
			int elapsed = this.tick - this.startTick;
			painter.drawImage(images[12], 46, 216, 5);
			painter.drawImageFlagged(images[12], 46, 216, Sprite.TRANS_ROT180, 1);
			painter.drawImage(images[12], 165, 216, 4);
			painter.drawImageFlagged(images[12], 165, 216, Sprite.TRANS_ROT180, 0);

			// Starts three notes back so that passed notes stay visible; offsets below -50 are
			// skipped.
			for(int index = this.sectionIndex - 3; index < this.sectionCount; ++index) {
				if(0 <= index) {
					int offset;
					if((offset = this.hitTimes[index] - elapsed) < -50 || this.scrollDistance <= offset) {
						// notes beyond the visible distance end the pass
						if(this.scrollDistance <= offset) {
							break;
						}
					} else if(this.hitTypes[index] == 1) {
						int distance = Math.abs(offset);
						// With scrollDistance 8, an offset of 4 gives 108, drawn at y 108.
						// Negative offsets land below 216.
						distance = distance * 216 / this.scrollDistance * (0 <= offset?1:-1);
						painter.drawImage(images[22], 46, 216 - distance, 5);
						painter.drawImage(images[22], 165, 216 - distance, 4);
					}
				}
			}

		}
	}

	public final boolean checkHit() {
		boolean hit = false;
		this.lastHit = -1;
		if(this.context.getFlag(0) == 1) {
			return false;
		}

		if(this.tick < 0 || !this.running) {
			return false;
		}

		long elapsed = this.tick - this.startTick;
		// Only the previous and the current section's notes are judged.
		int first = this.sectionIndex - 1;
		int end = first + 2;

		for(int index = first; index < end; ++index) {
			if(index >= 0 && this.hitTypes[index] == 1) {
				long distance = Math.abs(this.hitTimes[index] - elapsed);
				// Within 1 tick of a note gives lastHit 1, 2 or 3 ticks gives 0, and 4 or more is
				// skipped: a note at 20 judged at elapsed 23 gives 0. With no match lastHit stays
				// -1, and hitInRange is cleared only by reset().
				if(distance < 2L) {
					this.hitInRange = true;
					this.lastHit = 1;
				} else {
					if(distance >= 4L) {
						continue;
					}

					this.hitInRange = true;
					this.lastHit = 0;
				}

				hit = true;
			}
		}

		return hit;
	}
}
