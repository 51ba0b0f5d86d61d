// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.scoreboard;

public interface Team {
    OptionStatus getOption(Option option);

    enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }

    enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }
}
