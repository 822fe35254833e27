/**
 * The fixed texts of the help screen, the status page and the settings menu.
 */
public class MenuData {
    /** Nine show at a time; more scroll. */
    public static String[] helpLines = {
        "方向键：移动、选择",
        "先转向，再按一次走",
        "确定键：对话、调查",
        "左软键：状态和物品",
        "右软键：菜单、返回",
        "菜单：存档、读档",
        "状态页左软键用物品",
        "药草恢复生命",
        "干粮恢复体力",
        "武器防具选中即装备",
        "战斗：攻击、物品、逃跑",
        "打败敌人得经验升级",
    };

    /** 0 title, 1 HP, 8 level, 2 attack, 3 defence, 4 money, 5 weapon, 6 armour, 7 next level. */
    public static String[] statusLabels = {
        "主角状态",
        "生命",
        "攻击",
        "防御",
        "金钱",
        "武器",
        "防具",
        "升级还需经验",
        "等级",
    };

    /** runSettingsMenu's cases 0 to 3. */
    public static String[] settingsItems = {
        "保存进度",
        "读取进度",
        "游戏帮助",
        "返回标题",
    };

    public static String[] saveMessages = {
        "保存成功",
        "保存失败",
    };
}
