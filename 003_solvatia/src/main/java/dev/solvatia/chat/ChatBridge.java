package dev.solvatia.chat;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Settings;
import dev.solvatia.discord.IngressLimit;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.lib.jda.api.entities.Role;
import dev.solvatia.lib.jda.api.events.message.MessageReceivedEvent;
import dev.solvatia.util.PluginThreads;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

/**
 * Relays chat both ways. Every queued item carries the policy, bot session, settings and pause
 * epoch it was admitted under, and is dropped once any of them changes.
 */
public final class ChatBridge implements AutoCloseable {
   public record Outgoing(String text,Integer color,long policy,long session,Instant expires) {}
   record Context(Settings settings,long policy,long session,Instant expires,long epoch) {}
   private record Queued(Outgoing message,Settings settings,UUID sender,long epoch) {}
   private record Incoming(String role,int color,String name,String message,String replyAuthor,long policy,long session,Instant expires,Settings settings,long epoch) {}
   private final SolvaTia plugin; private final Ranks ranks; private final Clock clock; private final IngressLimit incomingRate; private final IngressLimit outgoingRate;
   /**
    * Bounded queues: offer fails when full, so a burst drops messages instead of blocking a game
    * or gateway thread.
    */
   private final ArrayBlockingQueue<Queued> outbound=new ArrayBlockingQueue<>(128); private final ArrayBlockingQueue<Incoming> inbound=new ArrayBlockingQueue<>(64);
   /**
    * Message id to expiry for inbound dedup, guarded by its own lock. It is capped at 4096
    * entries, and while full new messages are dropped rather than relayed unchecked.
    */
   private final Map<String,Instant> received=new LinkedHashMap<>(); private final AtomicLong policy=new AtomicLong(); private final AtomicBoolean drainScheduled=new AtomicBoolean();
   private final AtomicBoolean sendScheduled=new AtomicBoolean(); private final ScheduledExecutorService worker=Executors.newSingleThreadScheduledExecutor(PluginThreads.factory("SolvaTia-chat"));
   private final ChatPreferences preferences; private volatile boolean inboundPaused; private volatile boolean outboundPaused; private volatile Instant nextSend=Instant.EPOCH;
   /**
    * lastWarning is only touched inside the synchronized flush, so it needs no volatile.
    */
   private final AtomicLong inboundEpoch=new AtomicLong(); private final AtomicLong outboundEpoch=new AtomicLong(); private final AtomicReference<Instant> preferenceWarning=new AtomicReference<>(Instant.EPOCH); private volatile boolean closed; private volatile boolean started; private volatile Instant pause=Instant.EPOCH; private Instant lastWarning=Instant.EPOCH;
   public ChatBridge(SolvaTia plugin){this.plugin=plugin; this.ranks=new Ranks(plugin); this.clock=plugin.clock(); this.incomingRate=new IngressLimit(clock,5,2); this.outgoingRate=new IngressLimit(clock,5,2); this.preferences=new ChatPreferences(plugin.getDataFolder().toPath().resolve("chat-preferences.db"));}
   /**
    * Loads preferences for players already online and sends anything queued before start.
    */
   public void start(){started=true; for(var player:plugin.getServer().getOnlinePlayers())load(player.getUniqueId()); wake();}
   // Schedules one send at the earliest of the next allowed send time and the first queued expiry.
   private void wake(){
      if(!started||closed||outbound.isEmpty()||!sendScheduled.compareAndSet(false,true))return;
      // Waits for the later of nextSend and pause, but wakes earlier if a message expires first,
      // so stale entries are purged on time. Sub-millisecond gaps round up to 1 ms so the task
      // never fires before due. Example: nextSend is 1.5 s away and a message expires in 1 s, so
      // the delay is 1000.
      var now=clock.instant(); var due=nextSend.isAfter(pause)?nextSend:pause; for(var queued:outbound) if(queued.message().expires().isBefore(due))due=queued.message().expires(); var delay=due.isAfter(now)?Math.max(1,Duration.between(now,due).toMillis()):0L;
      // The flag is reset in finally, even if flush throws, and wake runs again so the remaining
      // messages get their own slot.
      try{worker.schedule(()->{try{flush();}finally{sendScheduled.set(false);wake();}},delay,TimeUnit.MILLISECONDS);}
      catch(RejectedExecutionException stopped){sendScheduled.set(false); if(!closed)throw stopped;}
   }
   public CompletableFuture<ChatPreferences.Preference> preference(UUID id){return preferences.get(id);}
   public CompletableFuture<ChatPreferences.Preference> preference(UUID id,String key,boolean enabled){return preferences.set(id,key,enabled);}
   public ChatPreferences.Preference preferencePreview(UUID id){return preferences.peek(id);}
   public void load(UUID id){
      preferences.get(id).exceptionally(failure->{
         var previous=preferenceWarning.get(); var now=clock.instant();
         // At most one warning a minute. The compare-and-set lets only one of several failing
         // loads log it.
         if(!now.isBefore(previous.plusSeconds(60))&&preferenceWarning.compareAndSet(previous,now))plugin.getLogger().warning(ConsoleDiagnostics.text(plugin,"error-chat-preferences",Map.of()));
         return null;
      });
   }
   /**
    * Drops the leaving player's queued outbound lines so nothing is sent for them after they quit.
    */
   public void leave(UUID id){preferences.leave(id); outbound.removeIf(queued->id.equals(queued.sender()));}
   /**
    * "both" reports true only when both directions are paused. An unknown direction reads as not
    * paused.
    */
   public boolean paused(String direction){return switch(direction){case "inbound"->inboundPaused; case "outbound"->outboundPaused; case "both"->inboundPaused&&outboundPaused; default->false;};}
   public boolean pause(String direction,boolean value){
      if(!Set.of("inbound","outbound","both").contains(direction))return false;
      // Bumping the epoch also rejects messages captured but not yet queued. Both pausing and
      // resuming clear the queue.
      if(!direction.equals("outbound")){inboundPaused=value; inboundEpoch.incrementAndGet(); inbound.clear();}
      if(!direction.equals("inbound")){outboundPaused=value; outboundEpoch.incrementAndGet(); outbound.clear();}
      return true;
   }
   /**
    * A new policy value rejects every Outgoing and Context captured before this call.
    */
   public void invalidate(){policy.incrementAndGet(); outbound.clear(); inbound.clear(); incomingRate.clear(); outgoingRate.clear(); synchronized(received){received.clear();}}
   public boolean current(Outgoing message){return !closed&&plugin.ready()&&message.policy()==policy.get()&&plugin.bot().alive(message.session())&&plugin.bot().usable()&&clock.instant().isBefore(message.expires())&&!plugin.settings().chat().channel().isEmpty();}
   /**
    * A captured context is valid for five seconds.
    */
   Context capture(){return new Context(plugin.settings(),policy.get(),plugin.bot().generation(),clock.instant().plusSeconds(5),outboundEpoch.get());}
   /**
    * Reuses the Outgoing checks through a placeholder message. Only policy, session and expiry
    * matter here.
    */
   boolean current(Context context){return context.epoch()==outboundEpoch.get()&&context.settings().equals(plugin.settings())&&current(new Outgoing("",null,context.policy(),context.session(),context.expires()));}
   private boolean current(Queued queued){return !outboundPaused&&queued.epoch()==outboundEpoch.get()&&current(queued.message())&&queued.settings().equals(plugin.settings());}
   /**
    * Public only if every public player received it. An empty public set never counts as public.
    */
   public static boolean publicChat(boolean cancelled,boolean hidden,boolean muted,Set<UUID> recipients,Set<UUID> publicPlayers){return !cancelled&&!hidden&&!muted&&!publicPlayers.isEmpty()&&recipients.containsAll(publicPlayers);}
   public static boolean hidden(Player player){return flag(player,"vanished")||flag(player,"hidden")||flag(player,"solvatia-hidden");}
   public static boolean muted(Player player){return flag(player,"muted")||flag(player,"solvatia-muted");}
   /**
    * Any true value for the key, from any plugin, sets the flag.
    */
   private static boolean flag(Player player,String key){return player.getMetadata(key).stream().anyMatch(value->value.asBoolean());}
   /**
    * One online player who cannot see this player is enough to keep their activity off Discord.
    */
   public boolean visible(Player player){if(hidden(player))return false; for(var viewer:plugin.getServer().getOnlinePlayers()) if(!viewer.getUniqueId().equals(player.getUniqueId())&&!viewer.canSee(player))return false; return true;}
   // A death is public only if neither the victim, the killer nor any hidden player named in the message would be revealed.
   public boolean publicDeath(Player player,String death){if(!visible(player)||player.getKiller()!=null&&!visible(player.getKiller()))return false; var board=player.getScoreboard(); var team=board==null?null:board.getEntryTeam(player.getName()); if(team!=null&&team.getOption(Team.Option.DEATH_MESSAGE_VISIBILITY)!=Team.OptionStatus.ALWAYS)return false; var reason=ChatText.plain(death,1200); for(var other:plugin.getServer().getOnlinePlayers())if(!visible(other)&&reason.contains(other.getName()))return false; return true;}
   public void minecraft(Player player,String message){minecraft(player,message,capture());}
   void minecraft(Player player,String message,Context context){if(!outboundPaused&&current(context)&&context.settings().chat().toDiscord()&&player.isOnline()&&visible(player)&&!muted(player)&&player.hasPermission("solvatia.chat.send")&&outgoingRate.admit(player.getUniqueId().toString())){var content=ChatText.plain(message,800); if(content.isEmpty())return; offer(ChatText.discord(template("chat-to-discord"),ranks.rank(player),player.getName(),content),null,context,player.getUniqueId());}}
   public void event(String event,Player player,String death){event(event,player,death,capture());}
   /**
    * Unknown events are never enabled, so the default colour is reached only by death.
    */
   void event(String event,Player player,String death,Context context){if(!current(context))return; var s=context.settings().chat(); var enabled=switch(event){case "join"->s.join(); case "quit"->s.quit(); case "death"->s.death(); default->false;}; if(enabled&&visible(player)){int color=switch(event){case "join"->s.joinColor(); case "quit"->s.quitColor(); default->s.deathColor();}; offer(ChatText.event(template("chat-"+event),player.getName(),death),color,context);}}
   private String template(String key){var lang=plugin.bot().activeLanguage(); return plugin.messages().get(true,lang,key);}
   public boolean offer(String text,Integer color){return offer(text,color,capture());}
   private boolean offer(String text,Integer color,Context context){return offer(text,color,context,null);}
   private boolean offer(String text,Integer color,Context context,UUID sender){long admittedPolicy=context.policy(); var admittedSettings=context.settings();
      // When the bridge cannot send at all, or is inside the 15 second pause after a failure, the
      // whole queue is discarded, not only this message.
      if(closed||outboundPaused||!plugin.ready()||!plugin.bot().usable()||admittedSettings.chat().channel().isEmpty()||clock.instant().isBefore(pause)){outbound.clear();return false;}
      // Text over 1900 characters is refused. A full queue also returns false.
      if(!current(context)||text.isBlank()||text.length()>1900)return false; boolean admitted=outbound.offer(new Queued(new Outgoing(text,color,admittedPolicy,context.session(),context.expires()),admittedSettings,sender,context.epoch())); if(admitted)wake(); return admitted; }
   /**
    * Stale entries are purged before the rate check. If the polled entry is stale because the bot
    * is unusable, everything queued is invalidated.
    */
   public synchronized void flush(){outbound.removeIf(queued->!current(queued)); if(clock.instant().isBefore(nextSend))return; var queued=outbound.poll(); if(queued==null)return; if(!current(queued)){if(!plugin.bot().usable())invalidate(); return;}
      // The gap between sends is the channel slowmode, but never under 500 ms. Example: a slowmode
      // of 3 gives 3000 ms, a slowmode of 0 gives 500 ms.
      try{plugin.bot().sendChat(queued.message(),()->current(queued)); nextSend=clock.instant().plusMillis(Math.max(500,TimeUnit.SECONDS.toMillis(plugin.bot().chatSlowmodeSeconds())));}
      catch(Exception failure){invalidate(); pause=clock.instant().plusSeconds(15); if(!clock.instant().isBefore(lastWarning.plusSeconds(60))){lastWarning=clock.instant(); plugin.getLogger().warning(ConsoleDiagnostics.text(plugin,"error-chat-delivery",Map.of()));}}
   }
   /**
    * Skips the everyone role and managed roles. Returns null when no other role is left.
    */
   public static Role highestRole(List<Role> ordered){return ordered.stream().filter(role->!role.isPublicRole()&&!role.isManaged()).max(Comparator.comparingInt(Role::getPosition)).orElse(null);}
   /**
    * No role gives colour 0.
    */
   public static int primaryRoleColor(Role role){return role==null?0:role.getColors().getPrimaryRaw();}
   public static boolean human(boolean bot,boolean webhook,boolean fresh,String content,String prefix){return !bot&&!webhook&&fresh&&!content.isBlank()&&!content.startsWith(prefix);}
   // Message ids are remembered for a minute so a redelivered event is relayed only once.
   public void receive(MessageReceivedEvent event,long session){long admittedPolicy=policy.get(); long epoch=inboundEpoch.get(); var settings=plugin.settings(); var raw=event.getMessage().getContentRaw(); var created=event.getMessage().getTimeCreated().toInstant(); if(closed||inboundPaused||!settings.chat().toMinecraft()||!event.isFromGuild()||!event.getGuild().getId().equals(plugin.bot().applied().guild())||!event.getChannel().getId().equals(settings.chat().channel())||event.getMember()==null||!human(event.getAuthor().isBot(),event.isWebhookMessage(),!created.isBefore(clock.instant().minusSeconds(5))&&!created.isAfter(clock.instant().plusSeconds(5)),raw,settings.botPrefix())||!plugin.bot().content()||!plugin.bot().alive(session))return; synchronized(received){received.values().removeIf(time->!clock.instant().isBefore(time)); if(received.containsKey(event.getMessageId())||received.size()>=4096)return; received.put(event.getMessageId(),clock.instant().plusSeconds(60));} if(!incomingRate.admit(event.getAuthor().getId()))return; var role=highestRole(event.getMember().getRoles()); var content=ChatText.plain(event.getMessage().getContentDisplay(),800); if(content.isEmpty())return; var referenced=event.getMessage().getReferencedMessage(); var replyAuthor=referenced==null?"":ChatText.plain(referenced.getAuthor().getName(),64); var message=new Incoming(role==null?"":ChatText.plain(role.getName(),64),primaryRoleColor(role),ChatText.plain(event.getMember().getEffectiveName(),64),content,replyAuthor,admittedPolicy,session,clock.instant().plusSeconds(5),settings,epoch);
      // State is checked again after building the message, since a pause, reload or session change
      // may have happened meanwhile. Only one drain is scheduled at a time.
      if(closed||inboundPaused||epoch!=inboundEpoch.get()||admittedPolicy!=policy.get()||!settings.equals(plugin.settings())||!plugin.bot().alive(session))return; if(inbound.offer(message)&&drainScheduled.compareAndSet(false,true)) plugin.onMain(this::drain); }
   /**
    * At most 64 messages per main-thread run, then a new run is scheduled. Players whose
    * preferences are not loaded yet miss this message and get a load started.
    */
   private void drain(){try{for(int i=0;i<64;i++){var message=inbound.poll(); if(message==null)return; if(closed||inboundPaused||message.epoch()!=inboundEpoch.get()||!plugin.ready()||!plugin.settings().chat().toMinecraft()||message.policy()!=policy.get()||!message.settings().equals(plugin.settings())||!plugin.bot().alive(message.session())||!plugin.bot().usable()||!clock.instant().isBefore(message.expires()))continue; var text=ChatText.minecraft(template("chat-to-minecraft"),message.role(),message.color(),message.name(),message.message(),message.replyAuthor()); for(var player:plugin.getServer().getOnlinePlayers()){var pref=preferences.peek(player.getUniqueId()); if(pref==null){load(player.getUniqueId()); continue;} if(pref.inbound()&&player.hasPermission("solvatia.chat.receive"))player.spigot().sendMessage(text);}}}finally{drainScheduled.set(false); if(!inbound.isEmpty()&&drainScheduled.compareAndSet(false,true))plugin.onMain(this::drain);}}
   public int queued(){return outbound.size()+inbound.size();}
   /**
    * closed is set first so in-flight checks fail before the queues are cleared and the worker is
    * stopped.
    */
   @Override public void close(){closed=true; invalidate(); worker.shutdownNow(); preferences.close();}
}
