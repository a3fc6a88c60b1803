package game;

import javax.microedition.lcdui.Graphics;

/**
 * Scene object that jumps and falls, then blinks and is removed. attrs[3] is its phase, attrs[8]
 * and attrs[9] are its x and y.
 */
public final class JumpScene extends GameState2 {

    private int velocityY; // 角色竖直速度
    private int accel; // 竖直方向加速度
    private int groundY; // 落地点的 y 坐标
    private int speedX = 2; // 角色横向移动速度
    /** Ticks of the blinking phase. */
    private int blinkTicks;

    @Override
    public final void initState() {
        // 创建 stats 数组, 大小为15
        this.stats = new short[15];
        // 保存 attrs 第16位的数据
        this.stats[14] = this.attrs[15];
        setState((short) 0);

        // 状态设为0
        this.attrs[3] = 0;
    }

    @Override
    public final void apply(GameState hero) {
        // Passes on the link id saved from attrs[15] in initState.
        hero.addMoney(this.stats[14]);
        CGame.eventCounter = 0;
        clearFlag(16);
        setState((short) 3);
    }

    @Override
    public final void render(Graphics graphics, int x, int y) {

        switch (attrs[3]) { // 当前状态

            case 0:
            case 1:
                // 调用父类方法绘制
                super.render(graphics, x, y);

                break;

            case 2:
                // 闪烁绘制
                if (blinkTicks % 3 == 0) {

                    super.render(graphics, x, y);
                }
        }
    }

    @Override
    public final boolean updateState() {
        // 计时达到400且当前状态不为2时切换到状态2
        if (stateFrames >= 400 && attrs[3] != 2) {
            setState((short) 2);
        }

        stateFrames++;

        switch (attrs[3]) {
            case 1:
                // The move is applied only while y stays non-negative.
                if (attrs[9] + velocityY >= 0) { // 当 角色y坐标+速度y >= 0时
                    // attrs[8] 角色x坐标 - 横向速度
                    attrs[8] = (short) (attrs[8] - speedX);
                    // attrs[9] 角色y坐标 + 速度y
                    attrs[9] = (short) (attrs[9] + velocityY);
                }
                // 角色速度y +加速度
                velocityY = (velocityY + accel);
                // Lands back at the y it started from and goes to phase 0.
                if (attrs[9] >= groundY) { // 落地
                    attrs[9] = (short) groundY;
                    setState((short) 0);
                }

                break;
            case 2:
                // Stays at least 11 ticks in the blinking phase, then is removed once canRemove
                // allows.
                if (blinkTicks++ > 10 && canRemove()) {
                    clearFlag(16);
                    clearFlag(8);
                    setFlag(8192);
                }
                break;
        }

        return false;
    }

    /** A coin placed by its dropper after its jump began (CGame.cloneActor) lands at its new y. */
    @Override
    public final void setPosition(short x, short y) {
        super.setPosition(x, y);
        groundY = y;
    }

    @Override
    public final void prepareState() {
        if (attrs[3] == 1) {
            stateFrames = 0;
            int rand = GameMath.random(9);
            // With accel 2, any random result below 18 starts the jump upward. It rises until the
            // speed reaches zero, then falls.
            velocityY = rand - 18;
            accel = 2;
            int rand2 = GameMath.random(5);
            // Results above 4 move left (x minus speedX), the others move right.
            speedX = rand > 4 ? rand2 : -rand2;
            // With zero start speed, groundY keeps its earlier value.
            if (velocityY != 0) {
                groundY = attrs[9];
            }
        }

        if (3 != attrs[3])
            setAnimIndex((short) 0);
    }
}
