/*
 * Drives the runner character through a state machine in which each update advances its animation,
 * runs timed flight, fast-run and swing phases, maps the state to an animation index, and writes
 * speed changes back into RunnerCanvas statics. paint uses the dropY, swingLength and angle values
 * that update leaves, so update should run before paint in each frame. frameCounter, armLength and
 * drawY are static, so every Player shares them.
 */
import javax.microedition.lcdui.Graphics;

public class Player implements LevelTables {

    // --- instance state ---

    public int baseX = 60;
    public int baseY = 300;
    public boolean facingRight = true;
    public byte state;
    public byte speed = 100;
    public SpriteSheet sprite;
    public Animation animator;
    public short angle;
    public short dropY;
    public short swingLength;

    // Swing animation
    public static short armLength = 160;
    public static byte frameCounter = 0;
    public static int drawY = 0;

    public Player() {
        this.state = 0;
        this.sprite = SpriteLoader.loadSheet(10240);
        this.sprite.setData(SpriteLoader.loadResource(10241));
        this.animator = new Animation(this.sprite);
        this.animator.setFrame(0);
        frameCounter = 0;
    }

    public void update(int deltaTime) {
        // Holds the result of advance; a false value later sends one-shot animations back to idle,
        // and the phase-ending branches force it true to skip that reset.
        boolean b_advCheck = true;
        // Speed scales the effective frame time for certain animation types
        if (RunnerCanvas.gameSpeed < 3 || RunnerCanvas.gameSpeed >= 10) {
            b_advCheck = this.animator.advance(deltaTime);
        } else {
            // For gameSpeed 3 through 9 the animation gets half the elapsed time plus the speed,
            // e.g. deltaTime 40 at speed 5 advances 25.
            b_advCheck = this.animator.advance(deltaTime / 2 + RunnerCanvas.gameSpeed);
        }
        RunnerCanvas.companionSprite.advance(deltaTime);
        // clock of the flight, the fast run and the swing
        RunnerCanvas.phaseTimer = (this.state == 9 || this.state == 11 || this.state == 13) ? RunnerCanvas.phaseTimer + deltaTime : 0;
        // Tick motion/state animation queue and map it to draw offsets
        this.dropY = 0;
        this.swingLength = 0;
        // State 12 swings the arm out from angle 0 by 3 per update, and once past 90 it hands over
        // to the spinning state 13 with a short arm of 20.
        if (this.state == 12) {
            armLength = 150;
            this.angle += 3;
            this.swingLength = armLength;
            if (this.angle > 90) {
                this.state = 13;
                this.swingLength = 20;
                this.dropY = (short) (armLength * RunnerCanvas.cosine(90) / 10000 - 20 * RunnerCanvas.cosine(90) / 10000);
            }
        } else if (this.state == 13) {
            this.swingLength = 20;
            this.angle += 5;
            this.dropY = (short) (armLength * RunnerCanvas.cosine(90) / 10000 - 20 * RunnerCanvas.cosine(90) / 10000);
            if (this.angle > 360) this.angle -= 360;
            // Steps of 5 visit one residue mod 5, so the six-wide 90..95 window is hit once per
            // turn, and the swing only ends there after 3000 ms of phaseTimer.
            if (RunnerCanvas.phaseTimer >= 3000 && this.angle >= 90 && this.angle <= 95) {
                this.state = 14;
                this.dropY = 0;
                this.swingLength = armLength;
            }
        } else if (this.state == 14) {
            this.angle += 3;
            this.swingLength = armLength;
            // Passing 180 finishes the swing and resets angle to 0 so the next swing starts level.
            if (this.angle > 180) {
                this.angle = 0;
                this.state = 2;
                b_advCheck = true;
            }
        } else if (this.state == 9) {
            // Flight (state 9) and fast run (state 11) each end after 2000 ms and leave the game
            // at speed 12.
            if (RunnerCanvas.phaseTimer >= 2000) {
                this.state = 0;
                b_advCheck = true;
                RunnerCanvas.phaseTimer = 0;
                RunnerCanvas.gameSpeed = 12;
            }
        } else if (this.state == 11) {
            if (RunnerCanvas.phaseTimer >= 2000) {
                this.state = 0;
                b_advCheck = true;
                RunnerCanvas.phaseTimer = 0;
                RunnerCanvas.gameSpeed = 12;
            }
        } else {
            this.angle = 0;
        }
        // Animation 1 ends on the 30th update that shows it and switches to index 0 carrying the
        // leftover progress, and the following update restarts the count from 0.
        if (this.animator.getIndex() == 1) {
            if (frameCounter == 30) {
                frameCounter = 0;
            } else if (++frameCounter == 30) {
                this.state = 0;
                int remainder = this.animator.getProgress();
                this.animator.setFrame(0);
                this.animator.advance(remainder);
            }
        }
        // Maps each state to its animation index, calling setFrame only on a change so a running
        // animation is not restarted.
        if (this.state == 0 && this.animator.getIndex() != 0) this.animator.setFrame(0);
        if (this.state == 1 && this.animator.getIndex() != 2) this.animator.setFrame(2);
        if (this.state == 2 && this.animator.getIndex() != 3) this.animator.setFrame(3);
        if (this.state == 3 && this.animator.getIndex() != 8) this.animator.setFrame(8);
        if (this.state == 6 && this.animator.getIndex() != 13) this.animator.setFrame(13);
        if (this.state == 4 && this.animator.getIndex() != 7) this.animator.setFrame(7);
        if (this.state == 7 && this.animator.getIndex() != 14) this.animator.setFrame(14);
        if (this.state == 8 && this.animator.getIndex() != 4) this.animator.setFrame(4);
        if (this.state == 5 && this.animator.getIndex() != 12) this.animator.setFrame(12);
        // State 17 keeps the elapsed progress when it switches to index 1 instead of starting
        // over.
        if (this.state == 17 && this.animator.getIndex() != 1) {
            int remainder = this.animator.getProgress();
            this.animator.setFrame(1);
            this.animator.advance(remainder);
        }
        if (this.state == 9 && this.animator.getIndex() != 5) this.animator.setFrame(5);
        if (this.state == 10 && this.animator.getIndex() != 15) this.animator.setFrame(15);
        if (this.state == 11 && this.animator.getIndex() != 6) this.animator.setFrame(6);
        // Entering the swing animation resets angle, and this runs after the state 12 step above,
        // so the first swing update starts from 0.
        if ((this.state == 13 || this.state == 12) && this.animator.getIndex() != 16) {
            this.animator.setFrame(16);
            this.angle = 0;
        }
        if (this.state == 14 && this.animator.getIndex() != 10) this.animator.setFrame(10);
        // Reaching segment 7 of animation 8, or segment 12 of animation 7, slows the game to speed
        // 3 and restarts the distance count.
        if (this.animator.getIndex() == 8 && this.animator.getSegment() == 7) {
            RunnerCanvas.gameSpeed = 3;
            RunnerCanvas.distanceSinceSpeedUp = 0;
        }
        if (this.animator.getIndex() == 7 && this.animator.getSegment() == 12) {
            RunnerCanvas.gameSpeed = 3;
            RunnerCanvas.distanceSinceSpeedUp = 0;
        }
        if ((this.animator.getIndex() == 2 || this.animator.getIndex() == 8 || this.animator.getIndex() == 7 || this.animator.getIndex() == 9
                || this.animator.getIndex() == 12 || this.animator.getIndex() == 3) && !b_advCheck) {
            this.animator.setFrame(0);
            this.state = 0;
        } else if (this.animator.getIndex() == 12 && this.animator.getSegment() <= 4 && RunnerCanvas.actionPhase == 1) {
            this.animator.setFrame(9);
            this.state = 15;
            RunnerCanvas.actionPhase = 0;
        } else if (this.animator.getIndex() == 15 && !b_advCheck) {
            this.animator.setFrame(5);
            this.state = 9;
        } else if ((this.animator.getIndex() == 13 || this.animator.getIndex() == 14) && !b_advCheck) {
            // Once animation 13 or 14 finishes, a positive speed drops to 0, while a negative one
            // is left unchanged.
            if (RunnerCanvas.gameSpeed > 0) RunnerCanvas.gameSpeed = 0;
        }
    }

    public void paint(Graphics g) {
        // Lifts the sprite by the drop plus the arm's vertical projection, with the cosine result
        // divided by 10000.
        drawY = this.baseY - this.dropY - this.swingLength * RunnerCanvas.cosine(this.angle) / 10000;
        RunnerCanvas.companionSprite.drawAt(g, this.baseX, drawY, 0);
        // Flip mode 2 mirrors the sprite horizontally when it faces left.
        this.animator.drawAt(g, this.baseX, drawY, this.facingRight ? 0 : 2);
        if (RunnerCanvas.showBoxes && this.animator.countBoxes() > 0) {
            Box[] collisionBoxes = new Box[this.animator.countBoxes()];
            for (int i = 0; i < collisionBoxes.length; i++) {
                collisionBoxes[i] = new Box();
            }
            this.animator.collideAll(collisionBoxes);
            for (int i = 0; i < collisionBoxes.length; i++) {
                // Boxes are offset from baseY, not drawY, so the debug overlay does not follow the
                // swing lift.
                collisionBoxes[i].translate(this.baseX, this.baseY);
            }
            g.setColor(16777215);
            for (int i = 0; i < collisionBoxes.length; i++) {
                BaseCanvas.fillBox(g, collisionBoxes[i].x, collisionBoxes[i].y, collisionBoxes[i].width, collisionBoxes[i].height);
            }
        }
    }
}
