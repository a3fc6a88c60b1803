/*
 * Keeps display names indexed like the purchase products; the array is public and mutable, so an
 * entry can be overwritten at run time.
 */
package game;

/**
 * The names of SaveManager's nine products, in the order of its purchase messages. Entry 2 can
 * be replaced from /bin/l1.bin.
 */
public final class ChargeMenu {
    public static String[] itemNames = {"宠物辅助", "开启仓库", "开启素材兑换", "购买宝箱之石", "购买等级",
            "突破等级上限", "激活游戏", "死亡复活", "技能洗点"};
}
