// Stand-in for a staff plugin (stubs/addons) that calls SolvaTia's public staff calls.
package dev.solvatia.stubs.addons;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One command, staff, whose subcommands call SolvaTia's staff notices and ticket threads as another
 * plugin would: by name through its accessors, off the primary thread, because each call waits for
 * Discord. The result is shown to the sender.
 */
public final class StaffTools extends JavaPlugin implements CommandExecutor {
    private static final String USAGE = "Usage: staff cheatcheck <discord id> <player> <staff> | log <channel id> <rgb hex> <text>"
            + " | report <text> | nickname <discord id> <nickname> | ban <discord id> <reason>"
            + " | ticket open <player> <text> | ticket post <thread id> <text> | ticket close <thread id> <text>";

    @Override public void onEnable() {
        getCommand("staff").setExecutor(this);
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] a) {
        Plugin solvatia = getServer().getPluginManager().getPlugin("SolvaTia");
        if (solvatia == null || !solvatia.isEnabled()) {
            sender.sendMessage("SolvaTia is not enabled.");
            return true;
        }
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                sender.sendMessage(run(solvatia, a));
            } catch (InvocationTargetException e) {
                sender.sendMessage("Failed: " + e.getCause());
            } catch (IllegalArgumentException | ReflectiveOperationException e) {
                sender.sendMessage(USAGE);
            }
        });
        return true;
    }

    private static String run(Plugin solvatia, String[] a) throws ReflectiveOperationException {
        Object notices = call(solvatia, "staffNotices");
        Object tickets = call(solvatia, "tickets");
        String sub = a.length == 0 ? "" : a[0] + (a[0].equals("ticket") && a.length > 1 ? " " + a[1] : "");
        return switch (sub) {
            case "cheatcheck" -> "Delivery: " + call(notices, "cheatCheck", arg(a, 1), arg(a, 2), arg(a, 3));
            case "log" -> {
                call(notices, "log", arg(a, 1), text(a, 3), Integer.parseInt(arg(a, 2), 16));
                yield "Log card queued.";
            }
            case "report" -> "Reported: " + call(notices, "report", text(a, 1));
            case "nickname" -> {
                call(notices, "nickname", arg(a, 1), arg(a, 2));
                yield "Nickname sync done.";
            }
            case "ban" -> {
                call(notices, "ban", arg(a, 1), text(a, 2));
                yield "Ban done.";
            }
            case "ticket open" -> "Ticket thread " + call(tickets, "open", arg(a, 2), text(a, 3));
            case "ticket post" -> "Posted: " + call(tickets, "post", arg(a, 2), text(a, 3));
            case "ticket close" -> {
                call(tickets, "close", arg(a, 2), text(a, 3));
                yield "Ticket closed.";
            }
            default -> throw new IllegalArgumentException();
        };
    }

    /** The public method with this name and number of arguments. */
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length) return method.invoke(target, args);
        throw new NoSuchMethodException(name);
    }

    private static String arg(String[] a, int i) {
        if (a.length <= i) throw new IllegalArgumentException();
        return a[i];
    }

    /** The words from index i on, joined by spaces. */
    private static String text(String[] a, int i) {
        arg(a, i);
        return String.join(" ", Arrays.copyOfRange(a, i, a.length));
    }
}
