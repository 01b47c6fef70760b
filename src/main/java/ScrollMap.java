import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single shared battle background that scrolls horizontally within a 540-pixel-wide map.
 */
public final class ScrollMap {

	private static ScrollMap instance = null;
	private Image mapImage = null;
	public static short mapWidth = 540;
	public short viewWidth, viewHeight;
	public short scrollX, scrollY;
	public int targetX = 0;
	public int[] pixels = null;
	public static short transitionFrame = 0;
	private static Image redImage = null;

	public static ScrollMap getInstance() {
		if (instance == null) {
			instance = new ScrollMap();
		}
		return instance;
	}

	public final void releaseImage() {
		this.mapImage = null;
	}

	/**
	 * An image that is already loaded is kept whatever the stage, so releaseImage must be called
	 * before switching to another stage's background.
	 */
	public final void loadImage() {
		switch (GameCanvas.stageId) {
		case 1:
		case 13:
		case 14:
		case 15:
			if (this.mapImage == null) {
				this.mapImage = ImageLoader.loadImage("/firemap1/fireMap1.gxz");
			}
			break;
		case 6:
		case 7:
		case 12:
		case 18:
			if (this.mapImage == null) {
				this.mapImage = ImageLoader.loadImage("/firemap5/Fight_beijing-0.gxz");
			}
			break;
		case 9:
		case 10:
		case 20:
		case 21:
		case 22:
			if (this.mapImage == null) {
				this.mapImage = ImageLoader.loadImage("/firemap4/Fight_beijing-0.gxz");
			}
			break;
		default:
			if (this.mapImage == null) {
				this.mapImage = ImageLoader.loadImage("/firemap4/Fight_beijing-0.gxz");
			}
			break;
		}
		this.viewWidth = 360;
		this.viewHeight = 400;
		this.scrollX = 0;
		this.scrollY = 0;
	}

	/**
	 * Moves targetX toward target by at most 8 per call. Returns true only when targetX already
	 * equals target on entry. For example, 100 toward 85 goes to 92, then 85 (both calls return
	 * false), then true.
	 */
	public final boolean scrollTowards(int target, final int unused) {
		final short delta;
		if ((delta = (short) (this.targetX - target)) == 0) {
			return true;
		}
		if (Math.abs(this.targetX - target) >= 8) {
			if (delta > 0) {
				this.targetX -= 8;
			}
			if (delta < 0) {
				this.targetX += 8;
			}
		} else {
			final int step = (short)Math.abs(this.targetX - target);
			if (delta > 0) {
				this.targetX -= step;
			}
			if (delta < 0) {
				this.targetX += step;
			}
		}
		this.clampScroll(this.targetX);
		return false;
	}

	/**
	 * Keeps point focusX 40 pixels left of the view centre. With viewWidth 360: focusX up to 140
	 * gives scrollX 0, focusX from 320 on gives 180, and values between give focusX - 140, which
	 * is continuous at both ends.
	 */
	public final void clampScroll(final int focusX) {
		if (focusX <= (this.viewWidth >> 1) - 40) {
			this.scrollX = 0;
			return;
		}
		if (focusX >= ScrollMap.mapWidth - (this.viewWidth >> 1) - 40) {
			this.scrollX = (short) (ScrollMap.mapWidth - this.viewWidth);
			return;
		}
		this.scrollX = (short) (focusX - ((this.viewWidth >> 1) - 40));
	}

	public final void paint(final Graphics graphics) {
		final short offsetX = (short) (-this.scrollX);
		graphics.drawImage(this.mapImage, offsetX, 0, 0);
		// A second copy is drawn to the right, so views past the first copy's width are still
		// covered.
		graphics.drawImage(this.mapImage, offsetX + this.mapImage.getWidth(), 0, 0);
		if (BattleScreen.getInstance().getState() != 11
				|| BattleScreen.subState >= 3) {
			if (BattleScreen.getInstance().getState() != 12) {
				if (GameCanvas.heroes[0].state == 17) {
					BattleScreen.drawBackground(graphics);
				}
			} else {
				BattleScreen.drawBackground(graphics);
			}
		} else {
			BattleScreen.drawBackground(graphics);
		}
		if (BattleScreen.getInstance().getState() == 14) {
			this.paintTransition(graphics, false);
		}
		if (BattleScreen.getInstance().getState() == 18) {
			// transitionFrame is still 0 only on the first frame of state 18, because
			// paintTransition increments it afterwards.
			if (ScrollMap.transitionFrame == 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, ScrollMap.mapWidth, 400);
			}
			this.paintTransition(graphics, true);
			if (GameCanvas.heroes[BattleScreen.selectedIndex].actionCount != 0
					&& BattleScreen.getInstance().approachCamera()) {
				BattleScreen.secretArtRunning = false;
			}

		}
		if (BattleScreen.getInstance().getState() == 16 || BattleScreen.getInstance().getState() == 17) {
			ScrollMap.transitionFrame = 0;
			graphics.setColor(0);
			graphics.fillRect(0, 0, ScrollMap.mapWidth, 400);
		}
	}

	/**
	 * With fadeIn false (state 14), draws everyone except the selected hero and its partner. With
	 * fadeIn true (state 18), slides the partner 5 pixels per frame up to 300 and draws the others
	 * only after frame 4. Any exception is printed and the rest of that frame is skipped.
	 */
	private void paintTransition(final Graphics graphics, final boolean fadeIn) {
		try {
			if (!fadeIn) {
				for (int i = 0; i < GameCanvas.heroes.length; ++i) {
					if (i != BattleScreen.selectedIndex) {
						GameCanvas.heroes[i].paint(graphics);
					}
				}
				for (int j = 0; j < BattleScreen.enemies.length; ++j) {
					if (j != GameCanvas.heroes[BattleScreen.selectedIndex].targetSlot) {
						BattleScreen.enemies[j].drawActor(graphics);
					}
				}
			} else {
				BattleScreen.enemies[GameCanvas.heroes[BattleScreen.selectedIndex].targetSlot].worldY += 5;
				if (BattleScreen.enemies[GameCanvas.heroes[BattleScreen.selectedIndex].targetSlot].worldY >= 300) {
					BattleScreen.enemies[GameCanvas.heroes[BattleScreen.selectedIndex].targetSlot].worldY = 300;
				}
				if (ScrollMap.transitionFrame > 4) {
					for (int k = 0; k < GameCanvas.heroes.length; ++k) {
						if (k != BattleScreen.selectedIndex) {
							GameCanvas.heroes[k].paint(graphics);
						}
					}
					for (int l = 0; l < BattleScreen.enemies.length; ++l) {
						if (l != GameCanvas.heroes[BattleScreen.selectedIndex].targetSlot) {
							BattleScreen.enemies[l].drawActor(graphics);
						}
					}
				}
			}
			++ScrollMap.transitionFrame;
			this.fadeTransition(graphics, (byte) ScrollMap.transitionFrame, fadeIn);
			// The selected pair is drawn after the fade, so it stays above the darkened layer.
			if (BattleScreen.previousState != 18
					&& BattleScreen.getInstance().getState() != 0) {
				BattleScreen.enemies[GameCanvas.heroes[BattleScreen.selectedIndex].targetSlot]
						.drawActor(graphics);
				GameCanvas.heroes[BattleScreen.selectedIndex]
						.paint(graphics);
			}
			// After frame 10, unless the action is locked, living heroes are set to state 4 (hero
			// 0 to state 0) and living enemies to state 0 without action. All skill
			// cooldowns are cleared and battle state 0 resumes.
			if (fadeIn && ScrollMap.transitionFrame > 10
					&& !BattleScreen.actionLocked) {
				for (int i = 0; i < GameCanvas.heroes.length; ++i) {
					if (GameCanvas.heroes[i].hp > 0) {
						GameCanvas.heroes[i].setState((byte) 4);
						if (i == 0) {
							GameCanvas.heroes[i].setState((byte) 0);
						}
					}
				}
				for (int j = 0; j < BattleScreen.enemies.length; ++j) {
					if (BattleScreen.enemies[j].hp > 0) {
						BattleScreen.enemies[j].skillActive = false;
						BattleScreen.enemies[j].setState((byte) 0);
					}
				}
				for (int i = 0; i < GameCanvas.heroes.length; ++i) {
					for (int j = 0; j < GameCanvas.heroes[i].skills.length; ++j) {
						GameCanvas.heroes[i].skills[j].cooldown = 0;
					}
				}
				ScrollMap.transitionFrame = 0;
				BattleScreen.secretArtPending = false;
				BattleScreen.skillQueued = false;
				BattleScreen.secretArtRunning = false;
				// The art leaves subState at 1; state 0 and the states after it start from 0.
				BattleScreen.subState = 0;
				BattleScreen.setState((byte) 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Refills the buffer only on frames 2, 4, 6 and 8; other frames redraw the last fill. The
	 * values are black with alpha 0x40, 0x80, 0xC0 and 0xFF, so fadeIn false darkens step by step
	 * and fadeIn true lightens. pixels must hold viewWidth * viewHeight entries.
	 */
	public final void fadeTransition(final Graphics graphics, final byte frame,
			final boolean fadeIn) {
		if (frame == 2) {
			for (int i = this.pixels.length - 1; i >= 0; --i) {
				if (!fadeIn) {
					this.pixels[i] = 1073741824;
				} else {
					this.pixels[i] = -16777216;
				}
			}
		} else if (frame == 4) {
			for (int j = this.pixels.length - 1; j >= 0; --j) {
				if (!fadeIn) {
					this.pixels[j] = Integer.MIN_VALUE;
				} else {
					this.pixels[j] = -1073741824;
				}
			}
		} else if (frame == 6) {
			for (int k = this.pixels.length - 1; k >= 0; --k) {
				if (!fadeIn) {
					this.pixels[k] = -1073741824;
				} else {
					this.pixels[k] = Integer.MIN_VALUE;
				}
			}
		} else if (frame == 8) {
			for (int l = this.pixels.length - 1; l >= 0; --l) {
				if (!fadeIn) {
					this.pixels[l] = -16777216;
				} else {
					this.pixels[l] = 1073741824;
				}
			}
		}
		if (this.pixels != null) {
			graphics.drawRGB(this.pixels, 0, this.viewWidth, 0, 0,
					this.viewWidth, this.viewHeight, true);
		}
	}

	/**
	 * While the focused enemy is in state 6 with a skill queued, alternates each frame
	 * between a 6 by 7 grid of the red tile and a full white fill.
	 */
	public static void paintRedOverlay(final Graphics graphics) {
		if (ScrollMap.redImage == null) {
			ScrollMap.redImage = ImageLoader.loadImage("/red.png");
		}
		if (BattleScreen.enemies[BattleScreen.focusIndex].state == 6
				&& BattleScreen.skillQueued) {
			if (GameCanvas.frameCounter % 2 != 0) {
				for (int i = 0; i < 6; ++i) {
					for (int j = 0; j < 7; ++j) {
						graphics.drawImage(ScrollMap.redImage, i
								* ScrollMap.redImage.getWidth(), j
								* ScrollMap.redImage.getHeight(), 0);
					}
				}
			} else {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 360, 400);
			}
		}
	}
}
