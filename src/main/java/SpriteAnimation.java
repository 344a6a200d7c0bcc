/**
 * Animated battle unit that draws one frame of one animation from its AnimationData and steps
 * through the frames. Direction and mode together pick the animation index: mode 1 uses indices 0
 * to 3 and mode 2 uses 8 to 11, each offset by direction. Frame stepping either wraps, clamps at
 * the last frame, or counts down loops and then stops the unit.
 */
public final class SpriteAnimation extends BattleUnit {
	public short frameIndex;
	public AnimationData anim;
	public int loopCount;
	public byte mode = 1;

	public byte animIndex;

	public SpriteAnimation() {
		super(0, 0);
		enableEvents();
	}

	@Override
	public final void paint(javax.microedition.lcdui.Graphics graphics) {
		if(anim != null) {
			anim.draw(graphics, animIndex, frameIndex, x, y);
		}

	}

	public final int getFrameCount(int animIndex) {
		short frameCount = anim.frameCounts[animIndex];
		return frameCount;
	}

	@Override
	public final void updateBounds(boolean force) {
		short height = 14;
		short width;
		// With no animation data, the bounds and size are left unchanged.
		if(anim != null) {
			// frame holds the x offset, y offset, width and height, which become the hit box and
			// this unit's size.
			short[] frame = anim.getFrameBounds(animIndex, frameIndex, 0, 0, 0);
			if(frame != null) {
				short dataF = frame[0];
				short dataG = frame[1];
				width = frame[2];
				height = frame[3];
				super.setHitOffset(dataF, dataG, width, height);
			} else {
				// No frame data: fall back to a default 14x14 box anchored at the bottom centre
				super.setHitOffset(-7, -14, 14, 14);
				width = 14;
			}

			this.width = width;
			this.height = height;
		}
	}

	@Override
	public final void setFrame(int frameIndex) {
		if(frameIndex <= getFrameCount(this.animIndex) - 1) {
			this.frameIndex = (short) frameIndex;
		} else {
			// An out-of-range frame is rejected with a console message naming the animation.
			System.out.println("动画" + anim.name + "帧越界");
		}
	}

	public final void setAnimIndex(int index) {
		if(index <= (byte) anim.animations.length - 1) {
			animIndex = (byte) index;
		}
	}

	@Override
	public final void setAction(int action) {
		this.setDirection(action);
	}

	public final void setMode(int mode) {
		this.mode = (byte) mode;
		// Re-derives the animation index from the current direction; for example, mode 2 with
		// direction 1 selects index 9, and any other mode leaves the index unchanged.
		if(mode == 1) {

				if(direction == 1) {
					animIndex = 1;
					direction = 1;
				} else if(direction == 2) {
					animIndex = 2;
					direction = 2;
				} else if(direction == 3) {
					animIndex = 3;
					direction = 3;
				} else if(direction == 0) {
					animIndex = 0;
					direction = 0;
				}

		} else if(this.mode == 2) {
				if(direction == 1) {
					animIndex = 9;
					direction = 1;
				} else if(direction == 2) {
					animIndex = 10;
					direction = 2;
				} else if(direction == 3) {
					animIndex = 11;
					direction = 3;
				} else if(direction == 0) {
					animIndex = 8;
					direction =0;
				}

		}

	}

	@Override
	public final void setDirection(int direction) {
		// A direction outside 0 to 3, or a mode other than 1 or 2, changes nothing.
		if(this.mode == 1) {

				if(direction == 1) {
					animIndex = 1;
					this.direction = 1;
				} else if(direction == 2) {
					animIndex = 2;
					this.direction = 2;
				} else if(direction == 3) {
					animIndex = 3;
					this.direction = 3;
				} else if(direction == 0) {
					animIndex = 0;
					this.direction = 0;
				}

		} else if(this.mode == 2) {

				if(direction == 1) {
					animIndex = 9;
					this.direction = 1;
				} else if(direction == 2) {
					animIndex = 10;
					this.direction = 2;
				} else if(direction == 3) {
					animIndex = 11;
					this.direction = 3;
				} else if(direction == 0) {
					animIndex = 8;
					this.direction = 0;
				}

		}

	}

	@Override
	public final void nextFrame() {
		// Wraps to frame 0 after the last frame, unlike advanceFrame, which stops there.
		if(frameIndex < getFrameCount(animIndex) - 1) {
			++frameIndex;
		} else {
			frameIndex = 0;
		}

	}

	@Override
	public final void stepFrame() {
		nextFrame();
	}

	@Override
	public final void setFrameIndex(int index) {
		setFrame(index);
	}

	@Override
	public final void advanceFrame() {
		if(frameIndex < getFrameCount(animIndex) - 1) {
			++frameIndex;
		}

	}

	@Override
	public final void advanceOrStop() {
		if(frameIndex < getFrameCount(animIndex) - 1) {
			advanceFrame();
		} else if(loopCount <= 1) {
			running = false;
			GameContext.current.state.setState(2);
		} else {
			--loopCount;
			frameIndex = 0;
		}

	}
}
