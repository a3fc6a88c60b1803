/*
 * Keeps a fixed table of nine achievements, each one string holding a name, a description and a
 * reward text split by "|" and "||", and parses those parts when asked. Progress updates add to
 * counters in the player's achievementProgress array and call unlock once a threshold is crossed.
 * unlock marks the achievement, applies its reward to the given state, flags the reward as applied
 * and queues the achievement for display. The unlocked and reward-applied flags live on
 * CGame.player, so every method here reads and writes that shared state.
 */
package game;

public final class Achievements {
    /**
     * Entries are indexed by achievement id 0 to 8. Each entry must have a first "|" after the
     * name and a "||" before the reward, because the getters find their bounds with indexOf and
     * would get a bad substring range otherwise.
     */
    private static String[] achievementTable = {
        "小试牛刀|此存档游戏时间累积达到25分钟，奖励50能量管。||+50能量管",
        "忍者|此存档游戏时间累积达到2个小时，奖励200个能量管增加1点移动。||+1点移动，+200能量管",
        "电光火石|30秒内结束任意关卡，增加1点移动。||+1点移动",
        "披萨杀手|吃了超过10个披萨，奖励100点生命值上限和50点能量上限||+100生命上限，+50能量上限",
        "披萨迷|吃了超过100个披萨，减少所有技能冷却时间5秒。||减少技能冷却3秒",
        "强力龟|攻击力累积达到150，奖励5点暴击。||+5点暴击",
        "磐石龟|防御力累积达到100，奖励150点生命值上限。||+150点能量上限",
        "迅捷龟|能量（总值）曾经超过180减少所有技能冷却时间4秒。||减少所有技能冷却时间4秒  ",
        "连击达人|连击数达到300以上,增加掉落披萨和能量管的可能性百分之十。||+幸运10点"};

    public static String getAchievementLabel(byte achievementId) {
        // The first "|" ends the name, so for id 1 the label is "忍者" followed by the unlocked or
        // locked marker.
        int separatorIndex = achievementTable[achievementId].indexOf("|");
        return new StringBuffer().append(achievementTable[achievementId].substring(0, separatorIndex)).append(CGame.player.achievementsUnlocked[achievementId] ? "(已达成)" : "(未达成)").toString();
    }

    /**
     * Walks ids 0 to 8 in order. applyReward skips any id that is still locked or already flagged,
     * so only unlocked ids whose applied flag is still false gain anything here.
     */
    public static void grantAllRewards(GameState gameState) {
        applyReward(gameState, (byte) 0);
        applyReward(gameState, (byte) 1);
        applyReward(gameState, (byte) 2);
        applyReward(gameState, (byte) 3);
        applyReward(gameState, (byte) 4);
        applyReward(gameState, (byte) 5);
        applyReward(gameState, (byte) 6);
        applyReward(gameState, (byte) 7);
        applyReward(gameState, (byte) 8);
    }

    /**
     * Does nothing for a locked id, a null state or an id whose reward is already flagged. It
     * never sets the applied flag itself; the caller does that, as unlock does right after calling
     * it.
     */
    private static void applyReward(GameState gameState, byte achievementId) {
        if (!CGame.player.achievementsUnlocked[achievementId]) {
            return;
        }
        if (gameState != null && !CGame.player.achievementRewardsApplied[achievementId]) {
            switch (achievementId) {
                case 0:
                    if (!CGame.player.achievementRewardsApplied[achievementId]) {
                        gameState.addMoney(50);
                    }
                    break;
                case 1:
                    gameState.addMoney(200);
                    gameState.stats[1] += 1;
                    CGame.messages.addElement(new LogEntry(12, 1));
                    break;
                case 2:
                    gameState.stats[1] += 1;
                    CGame.messages.addElement(new LogEntry(12, 1));
                    break;
                case 3:
                    if (!CGame.player.achievementRewardsApplied[achievementId]) {
                        gameState.addMaxHealth(100);
                        gameState.addMaxMp(50, true);
                    }
                    break;
                case 4:
                    if (!CGame.player.achievementRewardsApplied[achievementId]) {
                        // Cooldowns are lowered in CGame.skillCooldowns for each index up to the
                        // length of gameState.skills, so that array must be at least as long as
                        // the skill list.
                        for (int i = 0; i < gameState.skills.length; i++) {
                            CGame.skillCooldowns[i] -= 5;
                        }
                        CGame.messages.addElement(new LogEntry(13, "所有技能冷确时间-5"));
                    }
                    break;
                case 5:
                    gameState.stats[8] += 5;
                    CGame.messages.addElement(new LogEntry(13, "暴击+5"));
                    break;
                case 6:
                    gameState.addMaxHealth(150);
                    break;
                case 7:
                    if (!CGame.player.achievementRewardsApplied[achievementId]) {
                        for (int i = 0; i < gameState.skills.length; i++) {
                            CGame.skillCooldowns[i] -= 4;
                        }
                        CGame.messages.addElement(new LogEntry(13, "所有技能冷确时间-4"));
                    }
                    break;
                case 8:
                    gameState.stats[32] += 10;
                    CGame.messages.addElement(new LogEntry(13, "幸运+10"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Switches on the counter being fed, not on the achievement to unlock: counter 0 unlocks ids 0
     * and 1, counter 3 unlocks 3 and 4, counter 2 unlocks 2, counter 1 unlocks 8, and counter 4
     * only records a maximum. Returns true only when counter 2 unlocks or counter 1 reaches a new
     * maximum.
     */
    public static boolean updateProgress(byte achievementId, int value) {
        switch (achievementId) {
            case 0:
                CGame.player.achievementProgress[achievementId] += value;
                // 30 * 60 * 4000 is 7,200,000, the same as two hours in milliseconds, and 25 * 60
                // * 1000 is 1,500,000, or 25 minutes. The larger threshold is tested first, so a
                // call whose total lands past two hours unlocks id 1 and not id 0.
                if (CGame.player.achievementProgress[achievementId] >= 30 * 60 * 4000) {
                    unlock(CGame.player, (byte) 1);
                    break;
                } else if (CGame.player.achievementProgress[achievementId] >= 25 * 60 * 1000) {
                    unlock(CGame.player, (byte) 0);
                    break;
                }
                break;
            case 3:
                CGame.player.achievementProgress[achievementId] += value;
                // Both tests are strictly greater: a total of 11 unlocks id 3, while 101 or more
                // unlocks id 4 instead.
                if (CGame.player.achievementProgress[achievementId] > 100) {
                    unlock(CGame.player, (byte) 4);
                    break;
                } else if (CGame.player.achievementProgress[achievementId] > 10) {
                    unlock(CGame.player, (byte) 3);
                    break;
                }
                break;
            case 4:
                // Keeps only the highest value seen; nothing is unlocked from this counter.
                if (value > CGame.player.achievementProgress[achievementId]) {
                    CGame.player.achievementProgress[achievementId] = value;
                    break;
                }
                break;
            case 2:
                // Accepts only values of 30 or less, and only while stored progress is below 30.
                // Progress is then set to 50, so every later call returns false and id 2 is
                // unlocked at most once through here.
                if (value > 30) {
                    return false;
                }
                if (CGame.player.achievementProgress[achievementId] >= 30) {
                    return false;
                }
                CGame.player.achievementProgress[achievementId] = 50;
                unlock(CGame.player, (byte) 2);
                return true;
            case 1:
                // Counter 1 holds the best value so far. For example, a new best of 320 replaces
                // 250 and unlocks id 8, while a value equal to the current best returns false.
                if (value > CGame.player.achievementProgress[achievementId]) {
                    CGame.player.achievementProgress[achievementId] = value;
                    if (CGame.player.achievementProgress[achievementId] >= 300) {
                        unlock(CGame.player, (byte) 8);
                    }
                    return true;
                } else {
                    return false;
                }
        }
        return false;
    }

    /**
     * Returns false and reapplies nothing for an id that is already unlocked. The applied flag is
     * set after applyReward runs because applyReward skips flagged ids; swapping the two lines
     * would grant nothing. Callers in this class pass CGame.player as the state.
     */
    public static boolean unlock(GameState gameState, byte achievementId) {
        if (CGame.player.achievementsUnlocked[achievementId]) {
            return false;
        }
        CGame.player.achievementsUnlocked[achievementId] = true;
        applyReward(gameState, achievementId);
        CGame.player.achievementRewardsApplied[achievementId] = true;
        GameUi.queueAchievement(achievementId);
        return true;
    }

    public static String getDescription(byte achievementId) {
        // indexOf("|") finds the single bar after the name, so the description runs from there up
        // to the first "||".
        int start = achievementTable[achievementId].indexOf("|") + 1;
        int end = achievementTable[achievementId].indexOf("||");
        return achievementTable[achievementId].substring(start, end);
    }

    public static String getRewardText(byte achievementId) {
        // Skipping the two bar characters leaves everything after "||", trailing spaces included,
        // as in the entry for id 7.
        int start = achievementTable[achievementId].indexOf("||") + 2;
        int end = achievementTable[achievementId].length();
        return achievementTable[achievementId].substring(start, end);
    }
}
