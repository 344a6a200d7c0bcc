/*
 * Timer task that alternates flags[11] between 1 and 0 on each run. After eleven runs it cancels
 * itself, zeroes the flag and resets its owner's blink state.
 */
import java.util.TimerTask;

public final class BlinkTask extends TimerTask {
    private final GameEngine owner;
    public byte slot; // 闪烁的单位所处的槽位
    public int[] flags;
    public short phase = 1; // 闪烁状态
    public byte ticks = 0; // 已执行的闪烁次数

    public BlinkTask(GameEngine owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // flags and slot must be set before the task is scheduled, since both are dereferenced
        // here.
        flags[11] = phase;
        phase = (short)(1 - phase); // 交替取值 0 和 1
        ticks++; // 执行次数加一
        if (ticks > 10) { // 超过十次后停止
            cancel(); // 结束闪烁
            flags[11] = 0;
            owner.blinkTasks[slot] = null;
            owner.blinking = false;
        }
    }
}
