/*
 * Adapts the plugin to the boost bridge's host interface. Settings, the bot session generation,
 * link and reward generations and link pages are passed straight through to the plugin and its
 * store. ready() gates the Discord member lookup, and that lookup and dispatch tie their results
 * to the bot session or a short deadline. Console commands run on the main thread, and warnings go
 * to the plugin logger with a localized prefix.
 */
package dev.solvatia.boost;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Settings;
import dev.solvatia.discord.Bot;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.lib.jda.api.entities.Guild;
import dev.solvatia.lib.jda.api.entities.Member;
import dev.solvatia.lib.jda.api.exceptions.ErrorResponseException;
import dev.solvatia.lib.jda.api.requests.ErrorResponse;
import dev.solvatia.storage.Store;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class BukkitBoostHost implements BoostBridge.Host {
   private final SolvaTia plugin;
   public BukkitBoostHost(SolvaTia plugin) { this.plugin = plugin; }
   @Override public Settings settings() { return this.plugin.settings(); }
   @Override public long botGeneration() { return this.plugin.bot().generation(); }
   /**
    * The && order matters: bot() is checked for null before usable() and applied() are called. The
    * configured guild must also equal the guild the bot has applied. For example, after the
    * configuration names a new guild id, this stays false until the bot applies that guild.
    */
   @Override public boolean ready() { return this.plugin.ready() && this.plugin.bot()!=null && this.plugin.bot().usable() && this.plugin.bot().applied()!=null && settings().guild().equals(this.plugin.bot().applied().guild()); }
   /**
    * The link and its generation come from one snapshot, so they always describe the same read. A
    * missing link becomes null rather than an empty Optional.
    */
   @Override public BoostBridge.Source link(String discord) throws Exception { var snapshot=this.plugin.store().rewardSnapshot(discord); return new BoostBridge.Source(snapshot.link().orElse(null),snapshot.generation()); }
   @Override public long linkGeneration() { return this.plugin.store().linkGeneration(); }
   @Override public long rewardGeneration(String discord) { return this.plugin.store().rewardGeneration(discord); }
   /**
    * Forwards the cursor and limit unchanged to the store's page query, which decides ordering and
    * page size.
    */
   @Override public List<Store.Link> linkedAfter(String cursor,int limit) throws Exception { return this.plugin.store().linksPage(cursor,limit); }
   // Always asks Discord directly and rejects answers that arrive after the bot session changed.
   @Override public BoostBridge.Membership freshMembership(String discord) throws Exception { if(!ready()) throw new IllegalStateException("Boost connection unavailable"); Bot bot=this.plugin.bot(); long session=bot.generation(); Guild guild=bot.guild(); try { Member member=bot.await(guild.retrieveMemberById(discord).useCache(false).setCheck(()->ready() && bot.generation()==session)); if(!ready() || bot.generation()!=session) throw new IllegalStateException("Boost session expired"); return new BoostBridge.Membership(true,member.getUser().isBot(),member.getTimeBoosted()==null?null:member.getTimeBoosted().toInstant()); } catch(ErrorResponseException failure) { if(failure.getErrorResponse()==ErrorResponse.UNKNOWN_MEMBER && ready() && bot.generation()==session) return new BoostBridge.Membership(false,false,null); throw failure; } }
   // Runs the command on the main thread only if it is still wanted within two seconds.
   @Override public CompletableFuture<Boolean> dispatch(String command,BooleanSupplier guard) { var result=new CompletableFuture<Boolean>(); var deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(2); this.plugin.onMain(()->{ if(!result.isDone() && System.nanoTime()<deadline && guard.getAsBoolean()) try { result.complete(this.plugin.getServer().dispatchCommand(this.plugin.getServer().getConsoleSender(),command)); } catch(Exception failure) { result.completeExceptionally(failure); } else result.complete(false); }); return result.orTimeout(2,TimeUnit.SECONDS); }
   /**
    * Prefixes the message with the localized "error-boost-pending" text, then logs it at warning
    * level.
    */
   @Override public void warning(String message) { this.plugin.getLogger().warning(ConsoleDiagnostics.text(this.plugin,"error-boost-pending",Map.of())+" "+message); }
}
