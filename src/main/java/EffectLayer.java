/*
 * Keeps a fixed set of particles in three parallel short arrays (x, y and a per-particle value).
 * Each renderEffect call draws them and then moves them, so one call is one animation frame. The
 * mode chosen at construction decides how initEffect seeds the arrays and which branch
 * renderEffect takes. Mode 0 is dots drifting down the screen, mode 1 is image sprites scrolling
 * left across the map in world coordinates, mode 2 is short diagonal streaks redrawn at random
 * spots, and mode 5 is animated sprites falling down the screen. Modes 3 and 4 allocate the arrays
 * but draw nothing. The image and animation data are static, loaded once and shared by every
 * instance.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectLayer {

    /**
     * Parallel arrays of the same length. kinds holds a dot style in mode 0, a leftward speed in
     * pixels in mode 1 and a fall speed in mode 5.
     */
    private short[] posX, posY, kinds;

    private Random random = new Random();

    private int mode;

    /**
     * Loaded by the first mode-1 layer and then reused by later ones.
     */
    private static Image effectImage = null;

    private static Animation animationData = null;

    /**
     * One player per particle, built only in mode 5; it stays null in every other mode.
     */
    private AnimationPlayer[] animators = null;

    /**
     * particleCount sizes every array, so 0 gives an empty effect and a negative value throws
     * NegativeArraySizeException. initEffect takes (particleCount, mode), the reverse of this
     * constructor.
     */
    public EffectLayer(int mode,int particleCount) {

        //初始化粒子效果
        initEffect(particleCount,mode);
    }

    /**
     * Positions are random within bounds: Math.abs of nextInt() % n yields 0..n-1, so n = 240
     * gives 0..239.
     */
    private void initEffect(int particleCount,int mode) {
        this.mode = mode;

        posX = new short[particleCount];
        posY = new short[particleCount];
        kinds = new short[particleCount];
        switch (this.mode) {
        case 0:
        	for (int i = 0; i < posX.length; i++) {
                posX[i] = (short) Math.abs(random.nextInt() % (GameCanvas.layoutWidth));
                posY[i] = (short) Math.abs(random.nextInt() % (GameCanvas.layoutHeight));
                // The abs of random % 10 is 0..9. Values 6..9 (four in ten) give style 0, a 2x2
                // square; the rest give style 1, a single pixel.
                kinds[i] = (short) (Math.abs(random.nextInt() % 10) > 5 ? 0 : 1);

            }
            break;
        case 1:
            for (int i = 0; i < posX.length; i++) {
                // Mode 1 positions are in map pixels, not screen pixels, because renderEffect
                // subtracts the camera offset when drawing.
                posX[i] = (short) Math.abs(random.nextInt() % (TileMap.mapCols * TileMap.tileWidth));
                posY[i] = (short) Math.abs(random.nextInt() % (TileMap.mapRows * TileMap.tileWidth));
                // Speed is 2 for about four particles in ten and 4 for the rest.
                kinds[i] = (short) (Math.abs(random.nextInt() % 10) > 5 ? 2 : 4);
            }
            if (effectImage == null) {
                effectImage = ImageLoader
                        .loadImage("/ui/wu.gxz");
            }
            break;
        case 2:
            for (int i = 0; i < posX.length; i++) {
                posX[i] = (short) Math.abs(random.nextInt() % (GameCanvas.layoutWidth));
                posY[i] = (short) Math.abs(random.nextInt() % (GameCanvas.layoutHeight));
            }
            break;
        case 3:
            break;
        case 4:
            break;
        case 5:
            if (animationData == null) {
                animationData = Animation.load("/ani/gunshi.ani");
            }
            // Each particle gets its own player and a random starting action, so their actions and
            // frames advance independently. kinds is a fall speed taken from randomRange(8, 15).
            animators = new AnimationPlayer[particleCount];
            for (int i = 0, n = posX.length; i < n; i++) {
                animators[i] = new AnimationPlayer(animationData);
                posX[i] = (short) Math.abs(random.nextInt() % (GameCanvas.layoutWidth));
                posY[i] = (short) Math.abs(random.nextInt() % (GameCanvas.layoutHeight));
                kinds[i] = (short) ImageLoader.randomRange(8, 15);
                animators[i].setAction(ImageLoader.randomRange(0, 8));


            }
            break;
        }
    }


    /**
     * Draws first and then advances, so what appears is the state before this frame's move. Call
     * it once per frame.
     */
    public final void renderEffect(Graphics graphics) {
        switch (mode) {
        case 0:
            graphics.setColor(0xffffff);
            for (int i = 0, n = posX.length; i < n; i++) {
                if (kinds[i] == 0) {
                    graphics.fillRect(posX[i], posY[i],
                            2, 2);
                } else {
                    graphics.drawLine(posX[i], posY[i],
                            posX[i], posY[i]);
                }
            }
            for (int i = 0, n = posX.length; i < n; i++) {
                // x moves by -2..2, because Java's remainder keeps the sign of nextInt, and y
                // falls 1..4 pixels. A particle past the bottom, top or right edge is respawned
                // anywhere with a new style.
                posX[i] += (random.nextInt() % 3);
                posY[i] += (1 + Math.abs(random.nextInt() % 4));
                if (posY[i] >= GameCanvas.layoutHeight || posY[i] <= 0 || posX[i] >= GameCanvas.layoutWidth) {
                    posX[i] = (short) Math.abs(random.nextInt() % (GameCanvas.layoutWidth ));
                    posY[i] = (short) Math.abs(random.nextInt() % (GameCanvas.layoutHeight));
                    kinds[i] = (short) (Math.abs(random.nextInt() % 10) > 5 ? 0 : 1);
                }
            }
            break;

        case 1:
            for (int i = 0, n = posX.length; i < n; i++) {
                graphics.drawImage(effectImage,
                        posX[i] - TileMap.cameraX,
                        posY[i] - TileMap.cameraY,
                        0);
            }
            for (int i = 0, n = posX.length; i < n; i++) {
                // Moves left by its speed. Once its right edge (x plus image width) is past 0, it
                // re-enters at the map's right edge with a new row and speed; with width 32 that
                // happens at x = -33.
                posX[i] -= kinds[i];
                if (posX[i] + effectImage.getWidth() < 0) {
                    posX[i] = (short) (TileMap.mapCols * TileMap.tileWidth);
                    posY[i] = (short) Math.abs(random.nextInt() % (TileMap.mapRows * TileMap.tileWidth));
                    kinds[i] = (short) (Math.abs(random.nextInt() % 10) > 5 ? 2 : 4);
                }
            }
            break;
        case 2:
            graphics.setColor(0xffffff);
            for (int i = 0, n = posX.length; i < n; i++) {
                graphics.drawLine(posX[i],
                        posY[i],
                        posX[i] + 4, posY[i] + 4);

            }

            for (int i = 0, n = posX.length; i < n; i++) {
                // Streaks are not moved but placed again at random each frame, so each one shows
                // for a single frame.
                posX[i] = (short) Math.abs(random.nextInt() % (GameCanvas.layoutWidth));
                posY[i] = (short) Math.abs(random.nextInt() % (GameCanvas.layoutHeight));
            }
            break;

        case 5:
            // paint gets GameCanvas.paused as its last argument.
            for (int i = 0, n = animators.length; i < n; i++) {
                animators[i].paint(graphics, posX[i],
                        posY[i], 0, GameCanvas.paused);
            }
            for (int i = 0; i < posX.length; i++) {
                // Falls by its speed. Once past the bottom it restarts at y = -10, just above the
                // screen, with a new speed, column and action.
                posY[i] += kinds[i];
                if (posY[i] >= GameCanvas.layoutHeight) {
                    kinds[i] = (short) ImageLoader.randomRange(8, 15);
                    posX[i] = (short) Math.abs(random.nextInt() % (GameCanvas.layoutWidth));
                    posY[i] = -10;
                    animators[i].setAction(ImageLoader.randomRange(0, 8));
                }
            }
            break;
        }
    }
}
