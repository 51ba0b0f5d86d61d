/*
 * Runs giveaways for one configured guild channel: creating and publishing them, entering, leaving
 * through a one-minute confirmation token, ending, cancelling, and drawing and announcing winners.
 * Every operation that touches the confirmations, draws, retries, presentations or scan cursor
 * runs inside submit on a single worker thread, so that state is never shared between threads. A
 * host Context is captured per request and rechecked with current() around each host call, so work
 * begun under an older connection, session or settings is abandoned. A timer queues tick every
 * five seconds; tick pages through pending giveaways, draws winners a batch at a time and
 * announces them with per-giveaway backoff. close stops both executors, cancels outstanding
 * futures and waits briefly for the store to close once the worker has terminated.
 */
package dev.solvatia.giveaway;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.GiveawaySettings;
import dev.solvatia.discord.PanelView;
import dev.solvatia.lib.jda.api.components.container.Container;
import dev.solvatia.lib.jda.api.events.interaction.component.ButtonInteractionEvent;
import dev.solvatia.lib.jda.api.interactions.InteractionHook;
import dev.solvatia.lib.jda.api.requests.FluentRestAction;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GiveawayService implements AutoCloseable {
   /**
    * CONFIRM means a token was issued and the user still has to confirm; leaveKey maps every other
    * value to a reply text key.
    */
   public enum LeaveResult { CONFIRM, LEFT, CANCELLED, EXPIRED, NOT_ENTERED, CLOSED, INELIGIBLE, UNAVAILABLE }

   /**
    * Pins a leave token to the giveaway, actor, message and issuing context, with an absolute
    * expiry in clock millis.
    */
   private record LeaveConfirmation(String giveaway, String actor, GiveawayHost.Context context, String message, long expires) {}
   /**
    * Keyed by token and capped at 1024 live entries by requestLeave.
    */
   private final Map<String, LeaveConfirmation> confirmations = new LinkedHashMap<>();

   public record LeaveRequest(LeaveResult result, String token) {}

   public enum EntryResult { JOINED, ALREADY, CLOSED, FULL, INELIGIBLE, UNAVAILABLE }

   private final GiveawayStore store;
   private final GiveawayHost host;
   private final Clock clock;
   private final SecureRandom random;
   /**
    * One thread behind a 128-slot queue with AbortPolicy, so a 129th waiting task is rejected and
    * submit fails its future.
    */
   private final ThreadPoolExecutor worker;
   private final ScheduledExecutorService timer;
   /**
    * Keeps at most one timer-driven tick queued or running at a time.
    */
   private final AtomicBoolean tickQueued = new AtomicBoolean();
   private final Map<String, Draw> draws = new HashMap<>();
   private final Map<String, Retry> retries = new LinkedHashMap<>();
   private volatile boolean closed;
   private record Presentation(GiveawayHost.Context context, GiveawayStore.Giveaway giveaway, Object version) {}
   private final Map<String, Presentation> presentations = new HashMap<>();
   private String scanCursor = "";
   private GiveawayHost.Context scanContext;
   private final CompletableFuture<Void> closedStore = new CompletableFuture<>();
   private final Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();
   private volatile Thread workerThread;
   /**
    * Long.MIN_VALUE marks that no warning has been sent yet.
    */
   private long lastWarning = Long.MIN_VALUE;

   /**
    * The context is captured on the calling thread before queuing, so a connection or settings
    * change while the request waits makes current(admitted) fail. The giveaway must match this
    * channel and the clicked message, be active and unexpired, and the actor must be entered and a
    * present non-bot member.
    */
   public CompletableFuture<LeaveRequest> requestLeave(String id, String guild, String channel, String message, String actor, long session) {
      GiveawayHost.Context admitted = host.context();
      return submit(() -> {
         if (this.current(admitted) && admitted.session() == session) {
            Optional<GiveawayStore.Giveaway> found = store.find(id);
            if (found.isEmpty()) return new LeaveRequest(LeaveResult.UNAVAILABLE, "");
            var g = found.get();
            if (!this.owns(admitted, g) || !g.guild().equals(guild) || !g.channel().equals(channel) || !g.message().equals(message)) return new LeaveRequest(LeaveResult.UNAVAILABLE, "");
            if (!g.state().equals("ACTIVE") || g.endsAt() <= clock.millis()) return new LeaveRequest(LeaveResult.CLOSED, "");
            if (!store.entered(id, actor)) return new LeaveRequest(LeaveResult.NOT_ENTERED, "");

            GiveawayHost.Member member;
            // A failed member lookup is reported through warn and answered as UNAVAILABLE instead
            // of failing the future.
            try { member = host.member(guild, actor); } catch (Exception e) { this.warn(); return new LeaveRequest(LeaveResult.UNAVAILABLE, ""); }
            // Rechecked because the member lookup may block while the context changes.
            if (!this.current(admitted)) return new LeaveRequest(LeaveResult.UNAVAILABLE, "");
            if (!member.present() || member.bot()) return new LeaveRequest(LeaveResult.INELIGIBLE, "");

            long now = clock.millis();
            // Purges expired tokens and tokens from other contexts, then any earlier token for
            // this actor and giveaway, so each actor holds at most one live token per giveaway.
            confirmations.values().removeIf(value -> value.expires() <= now || !value.context().equals(admitted));
            confirmations.values().removeIf(value -> value.actor().equals(actor) && value.giveaway().equals(id));
            if (confirmations.size() >= 1024) return new LeaveRequest(LeaveResult.UNAVAILABLE, "");

            // A dashless UUID is 32 lowercase hex characters, which passes the id pattern in
            // button, where the token travels in the id position.
            var token = UUID.randomUUID().toString().replace("-", "");
            confirmations.put(token, new LeaveConfirmation(id, actor, admitted, message, now + 60_000));
            return new LeaveRequest(LeaveResult.CONFIRM, token);
         }
         return new LeaveRequest(LeaveResult.UNAVAILABLE, "");
      });
   }

   /**
    * A token whose actor, guild or channel does not match is left in place, so a different user's
    * click cannot consume it. Once matched, the token is removed before any outcome, making it
    * single-use. The giveaway is then revalidated in full because it may have changed during the
    * confirmation minute.
    */
   public CompletableFuture<LeaveResult> finishLeave(String token, String guild, String channel, String actor, long session, boolean confirm) {
      return submit(() -> {
         var confirmation = confirmations.get(token);
         if (confirmation == null) return LeaveResult.EXPIRED;
         var c = confirmation.context();
         if (!confirmation.actor().equals(actor) || !c.guild().equals(guild) || !c.settings().channel().equals(channel)) return LeaveResult.UNAVAILABLE;
         confirmations.remove(token);
         if (confirmation.expires() <= clock.millis()) return LeaveResult.EXPIRED;
         if (session != c.session() || !this.current(c)) return LeaveResult.UNAVAILABLE;
         if (!confirm) return LeaveResult.CANCELLED;

         Optional<GiveawayStore.Giveaway> found = store.find(confirmation.giveaway());
         if (found.isEmpty()) return LeaveResult.UNAVAILABLE;
         var g = found.get();
         if (!this.owns(c, g) || !g.message().equals(confirmation.message())) return LeaveResult.UNAVAILABLE;
         if (!g.state().equals("ACTIVE") || g.endsAt() <= clock.millis()) return LeaveResult.CLOSED;
         if (!store.entered(g.id(), actor)) return LeaveResult.NOT_ENTERED;
         GiveawayHost.Member member;
         try { member = host.member(g.guild(), actor); } catch (Exception e) { this.warn(); return LeaveResult.UNAVAILABLE; }
         if (!this.current(c)) return LeaveResult.UNAVAILABLE;
         if (!member.present() || member.bot()) return LeaveResult.INELIGIBLE;

         // Expiry is checked again because the member lookup may have run past the deadline.
         if (clock.millis() >= confirmation.expires()) return LeaveResult.EXPIRED;
         // A refused leave is reported as CLOSED if the actor is still entered, otherwise as
         // NOT_ENTERED.
         if (!store.leave(g.id(), actor, clock.millis())) return store.entered(g.id(), actor) ? LeaveResult.CLOSED : LeaveResult.NOT_ENTERED;
         // Drops any cached draw so a later draw reshuffles without the leaver.
         draws.remove(g.id());
         return LeaveResult.LEFT;
      });
   }

   /**
    * Shuffled entrants, the next position to examine and the winners chosen so far, bound to the
    * context it was built under. It lives across ticks so a long entrant list is processed in
    * batches.
    */
   private static final class Draw {
      final GiveawayHost.Context context;
      final List<String> shuffled;
      final List<GiveawayStore.Winner> winners = new ArrayList<>();
      int index;
      Draw(GiveawayHost.Context c, List<String> shuffled) { context = c; this.shuffled = shuffled; }
   }

   /**
    * failures runs from 1 to 7; due is the clock millis before which tick skips the giveaway.
    */
   private record Retry(int failures, long due) {}

   public GiveawayService(SolvaTia plugin) throws Exception {
      // Stores data in a database file under the plugin data folder.
      this(new GiveawayStore(plugin.getDataFolder().toPath().resolve("data/giveaways.db")), new JdaGiveawayHost(plugin), plugin.clock(), new SecureRandom());
   }

   public GiveawayService(GiveawayStore store, GiveawayHost host, Clock clock, SecureRandom random) {
      this.store = store; this.host = host; this.clock = clock; this.random = random;
      worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128),
              r -> { var t = new Thread(r, "SolvaTia-giveaways"); t.setDaemon(true); workerThread = t; return t; },
              new ThreadPoolExecutor.AbortPolicy()) {
         // Runs when shutdown completes, so the store is closed only after no queued operation can
         // still use it. closedStore is completed in finally even if closing fails.
         @Override
         protected void terminated() {
            Thread closer = new Thread(() -> {
               try { store.close(); }
               catch (Exception e) { host.warning(); }
               finally { closedStore.complete(null); }
            }, "SolvaTia-giveaway-close");
            closer.setDaemon(true);
            closer.start();
         }
      };
      timer = Executors.newSingleThreadScheduledExecutor(r -> { var t = new Thread(r, "SolvaTia-giveaway-timer"); t.setDaemon(true); return t; });
      // The first tick comes after 5 s, then 5 s after each queueTick returns; queueTick only
      // enqueues work.
      timer.scheduleWithFixedDelay(this::queueTick, 5, 5, TimeUnit.SECONDS);
   }

   public CompletableFuture<String> start(long seconds, int winnerCount, String prize) {
      GiveawayHost.Context admitted = host.context();
      // The deadline runs from the call rather than from when the worker picks the task up, so
      // time spent queued counts against the 15 s.
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
      return submit(() -> {
      GiveawayStore.validate(seconds, winnerCount, prize);
      require(admitted);
      if (System.nanoTime() >= deadline) throw new TimeoutException("Giveaway request expired");
      GiveawaySettings s = admitted.settings();
      // Channel, linked requirement and allowed roles are copied from the settings in force when
      // the call was made.
      var g = store.create(admitted.guild(), s.channel(), seconds, winnerCount, prize, s.requireLinked(), s.allowedRoles(), clock.millis());
      // The supplier lets host.publish abandon publishing if the context changes or the deadline
      // passes.
      String message = host.publish(g, () -> this.current(admitted) && System.nanoTime() < deadline);
      // A failure after publishing throws, so the giveaway is never activated with that message
      // id.
      if (!this.current(admitted) || System.nanoTime() >= deadline) throw new IllegalStateException("Giveaway connection changed or request expired");
      if (!store.activate(g.id(), message)) throw new IllegalStateException("Giveaway publication changed");
      return g.id();
      });
   }

   public CompletableFuture<Boolean> end(String id) {
      // The context is read on the worker thread, and ending succeeds only for a giveaway in this
      // guild and channel while the context is current.
      return submit(() -> { var c = host.context(); require(c); var g = store.find(id); return g.isPresent() && owns(c, g.get()) && this.current(c) && store.end(id, clock.millis()); });
   }

   public CompletableFuture<Boolean> cancel(String id) {
      // Matches on guild only and proceeds even when the context is not current, unless the
      // service is closed; clears any draw and backoff state for the id.
      return submit(() -> { var c = host.context(); var g = store.find(id); if (closed || g.isEmpty() || !g.get().guild().equals(c.guild())) return false; draws.remove(id); retries.remove(id); return store.cancel(id); });
   }

   public CompletableFuture<List<GiveawayStore.Giveaway>> list() { return submit(store::list); }

   public CompletableFuture<EntryResult> enter(String id, String guild, String channel, String message, String actor, long session) {
      return submit(() -> {
         var c = host.context();
         // A session mismatch refuses clicks from buttons handled under an earlier session.
         if (!this.current(c) || session != c.session()) return EntryResult.UNAVAILABLE;
         Optional<GiveawayStore.Giveaway> found = store.find(id);
         if (found.isEmpty()) return EntryResult.UNAVAILABLE;
         var g = found.get();
         if (!this.owns(c, g) || !g.guild().equals(guild) || !g.channel().equals(channel) || !g.message().equals(message)) return EntryResult.UNAVAILABLE;
         if (!g.state().equals("ACTIVE") || g.endsAt() <= clock.millis()) return EntryResult.CLOSED;
         GiveawayHost.Member member;
         try { member = host.member(g.guild(), actor); }
         catch (Exception e) { warn(); return EntryResult.UNAVAILABLE; }
         if (!this.current(c)) return EntryResult.UNAVAILABLE;
         if (!this.eligible(g, actor, member)) return EntryResult.INELIGIBLE;
         // Rechecked because eligible may call host.linked, which can block.
         if (!this.current(c)) return EntryResult.UNAVAILABLE;
         return EntryResult.valueOf(store.enter(id, actor, clock.millis()).name());
      });
   }

   /**
    * Runs on the caller's thread. Custom ids take the form "dd:giveaway:<id>" for enter or
    * "dd:giveaway:<action>:<id>"; for example "dd:giveaway:leave:<32 hex>" splits into ["leave",
    * id], while a single part defaults the action to enter.
    */
   public void button(ButtonInteractionEvent event, long session) {
      var context = host.context();
      if (!this.current(context) || context.session() != session) return;
      String custom = event.getComponentId();
      if (!custom.startsWith("dd:giveaway:")) return;
      String suffix = custom.substring("dd:giveaway:".length());
      // The -1 limit keeps trailing empty parts, so "dd:giveaway:leave:" yields ["leave", ""] and
      // the empty id fails the hex pattern.
      String[] parts = suffix.split(":", -1);
      String action = parts.length == 1 ? "enter" : parts[0];
      String id = parts[parts.length - 1];
      // For confirm and cancel, the id checked here is the leave token.
      if (parts.length > 2 || !Set.of("enter", "leave", "confirm", "cancel").contains(action) || !id.matches("[0-9a-f]{32}") || !event.isFromGuild()) {
         event.reply(PanelView.create(GiveawayView.reply(this::text, "giveaway-unavailable")))
               .setEphemeral(true).setAllowedMentions(List.of()).setCheck(() -> this.current(context)).queue(null, e -> warn());
         return;
      }

      boolean confirmation = action.equals("confirm") || action.equals("cancel");
      // Confirm and cancel defer an edit, so the confirmation card itself is replaced; enter and
      // leave defer an ephemeral reply.
      FluentRestAction<InteractionHook, ?> acknowledge = confirmation ? event.deferEdit() : event.deferReply(true);
      // The JDA last-second check makes the acknowledgement skip if the context is no longer
      // current when it is sent.
      acknowledge.setCheck(() -> this.current(context)).queue(hook -> {
         String guild = event.getGuild().getId(), channel = event.getChannel().getId(), actor = event.getUser().getId();
         CompletableFuture<Container> response;
         if (confirmation) {
            response = finishLeave(id, guild, channel, actor, session, action.equals("confirm"))
                    .thenApply(result -> GiveawayView.reply(this::text, leaveKey(result)));
         } else if (action.equals("leave")) {
            response = requestLeave(id, guild, channel, event.getMessageId(), actor, session)
                    .thenApply(request -> request.result() == LeaveResult.CONFIRM
                            ? GiveawayView.confirmation(this::text, request.token()) : GiveawayView.reply(this::text, leaveKey(request.result())));
         } else {
            response = enter(id, guild, channel, event.getMessageId(), actor, session)
                    .thenApply(result -> GiveawayView.reply(this::text, "giveaway-" + result.name().toLowerCase(Locale.ROOT)));
         }
         // Any failed future is shown as the generic unavailable card after warning.
         response.whenComplete((card, error) -> {
            // Leaves the deferred response untouched when the context changed meanwhile.
            if (!this.current(context)) return;
            if (error != null) warn();
            hook.editOriginal(PanelView.update(error == null ? card : GiveawayView.reply(this::text, "giveaway-unavailable")))
                    .setAllowedMentions(List.of()).setCheck(() -> this.current(context))
                    .queue(null, e -> warn());
         });
      }, e -> warn());
   }

   private static String leaveKey(LeaveResult result) {
      return switch (result) {
         case LEFT -> "giveaway-left";
         case CANCELLED -> "giveaway-leave-cancelled";
         case EXPIRED -> "giveaway-leave-expired";
         case NOT_ENTERED -> "giveaway-not-entered";
         case CLOSED -> "giveaway-closed";
         case INELIGIBLE -> "giveaway-ineligible";
         // CONFIRM and UNAVAILABLE both fall through to the generic key.
         default -> "giveaway-unavailable";
      };
   }

   private String text(String key, Map<String, String> values) {
      // Hosts other than JdaGiveawayHost get the bare key back as the text.
      return host instanceof JdaGiveawayHost jda ? jda.text(key, values) : key;
   }

   public void refresh() {
      // Clears all backoff and restarts the scan, runs one tick, then re-renders active giveaways;
      // failures warn only while not closed.
      submit(() -> { retries.clear(); scanCursor = ""; scanContext = null; tick(); repairActive(); return null; }).exceptionally(e -> { if (!closed) warn(); return null; });
   }

   /**
    * Takes the first 20 active, unexpired giveaways in this channel, forgets presentations for any
    * others, and re-renders each one whose context, stored row or host version differs from the
    * last recorded render.
    */
   private void repairActive() throws Exception {
      var c = host.context();
      if (!this.current(c)) return;
      var active = store.list().stream().filter(g -> g.state().equals("ACTIVE") && g.endsAt() > clock.millis() && this.owns(c, g)).limit(20).toList();
      var ids = new HashSet<String>(); for (var g : active) ids.add(g.id()); presentations.keySet().retainAll(ids);
      for (var g : active) {
         if (!this.current(c)) return;
         var shown = new Presentation(c, g, host.presentationVersion());
         if (shown.equals(presentations.get(g.id()))) continue;
         // Records the render only if it is still current after the update, so a stale render is
         // retried next time.
         try { host.update(g, List.of(), () -> presentationCurrent(shown)); if (presentationCurrent(shown)) presentations.put(g.id(), shown); }
         catch (Exception e) { warn(); }
      }
   }

   /**
    * True only while the context is current, the host's presentation version is unchanged, the
    * giveaway has not reached its end, and the stored row still equals the rendered snapshot.
    */
   private boolean presentationCurrent(Presentation shown) {
      GiveawayHost.Context c = shown.context();
      var g = shown.giveaway();
      if (!this.current(c) || !Objects.equals(shown.version(), host.presentationVersion()) || g.endsAt() <= clock.millis()) return false;
      try {
         return store.find(g.id()).filter(g::equals).isPresent();
      } catch (SQLException ex) {
         warn();
         return false;
      }
   }

   public CompletableFuture<Void> poll() { return submit(() -> { tick(); return null; }); }
   /**
    * The flag is also cleared in exceptionally, because a rejected or timed-out task never reaches
    * the finally block and would otherwise block ticks forever.
    */
   private void queueTick() { if (!closed && tickQueued.compareAndSet(false, true)) submit(() -> { try { tick(); } finally { tickQueued.set(false); } return null; }).exceptionally(e -> { tickQueued.set(false); if (!closed) warn(); return null; }); }

   private void tick() throws Exception {
      var c = host.context();
      // A non-current context drops every partial draw and restarts the scan next time.
      if (!this.current(c)) { draws.clear(); scanCursor = ""; scanContext = null; return; }
      if (!c.equals(scanContext)) { scanContext = c; scanCursor = ""; }
      List<GiveawayStore.Giveaway> page = store.pending(c.guild(), c.settings().channel(), scanCursor);
      // An empty page after a non-empty cursor means the end was reached, so the scan wraps to the
      // start within the same tick.
      if (page.isEmpty() && !scanCursor.isEmpty()) { scanCursor = ""; page = store.pending(c.guild(), c.settings().channel(), scanCursor); }
      // The cursor moves to the last id of the page, so the next tick continues after it.
      if (!page.isEmpty()) scanCursor = page.get(page.size() - 1).id();
      for (var g : page) {
         if (!this.current(c)) return;
         if (!this.owns(c, g)) continue;
         var retry = retries.get(g.id());
         if (retry != null && retry.due() > clock.millis()) continue;
         try {
            // A draw may need several ticks; until it commits, the giveaway stays ACTIVE and is
            // skipped below.
            if (g.state().equals("ACTIVE") && g.endsAt() <= clock.millis()) draw(c, g);
            // Re-read because commitDraw changes the stored state.
            var latest = store.find(g.id()).orElseThrow();
            if (latest.state().equals("ACTIVE") || latest.announced()) continue;
            if (!this.current(c)) return;
            // A giveaway without a message is still marked announced, with nothing to edit.
            if (!latest.message().isEmpty()) host.update(latest, store.winners(g.id()), () -> this.current(c));
            if (this.current(c)) { store.announced(g.id()); retries.remove(g.id()); }
         } catch (Exception e) {
            // During close, the remaining page is abandoned without recording a retry.
            if (closed) return;
            var old = retries.get(g.id());
            // Capped at 7 so the shift stays at 6 or less: failures 1 to 6 give 5, 10, 20, 40, 80
            // and 160 s, and 7 gives 320 s, clipped to 300 s; the subtraction binds before the
            // shift.
            int failures = old == null ? 1 : Math.min(7, old.failures() + 1);
            // When the map is full, a new id evicts the oldest inserted entry.
            if (old == null && retries.size() >= 128) retries.remove(retries.keySet().iterator().next());
            // Exponential backoff, capped at five minutes.
            retries.put(g.id(), new Retry(failures, clock.millis() + Math.min(300_000L, 5_000L << failures - 1)));
            warn();
         }
      }
   }

   /**
    * Reuses the cached Draw for the same context, otherwise shuffles every entrant with
    * SecureRandom. Each call examines at most ten candidates and returns early while winners are
    * short and candidates remain.
    */
   private void draw(GiveawayHost.Context c, GiveawayStore.Giveaway g) throws Exception {
      var draw = draws.get(g.id());
      if (draw == null || !draw.context.equals(c)) { draw = new Draw(c, GiveawayHost.shuffled(store.entrants(g.id()), random)); draws.put(g.id(), draw); }
      int checked = 0;
      while (draw.index < draw.shuffled.size() && draw.winners.size() < g.winnerCount() && checked++ < 10) {
         String actor = draw.shuffled.get(draw.index);
         GiveawayHost.Member member = host.member(g.guild(), actor);
         if (!this.current(c)) { draws.remove(g.id()); return; }
         if (this.eligible(g, actor, member)) {
            // Control, format and line or paragraph separator characters become spaces, a blank
            // result gets a fallback, and the name is cut to 32 code points via offsetByCodePoints
            // so surrogate pairs are never split.
            String name = member.name().replaceAll("[\\p{Cntrl}\\p{Cf}\\p{Zl}\\p{Zp}]", " ").strip();
            if (name.isBlank()) name = "Discord member";
            if (name.codePointCount(0, name.length()) > 32) name = name.substring(0, name.offsetByCodePoints(0, 32));
            draw.winners.add(new GiveawayStore.Winner(actor, name));
         }
         draw.index++;
      }
      // && binds before ||: this returns if selection is unfinished, or if the context changed.
      if (draw.index < draw.shuffled.size() && draw.winners.size() < g.winnerCount() || !this.current(c)) return;
      // Chosen winners are rechecked because picks may span several ticks, and dropping one
      // reopens selection on the next tick if candidates remain.
      var iterator = draw.winners.iterator();
      while (iterator.hasNext()) {
         var winner = iterator.next();
         GiveawayHost.Member member = host.member(g.guild(), winner.discord());
         if (!this.current(c)) { draws.remove(g.id()); return; }
         if (!this.eligible(g, winner.discord(), member)) iterator.remove();
      }
      if (draw.winners.size() < g.winnerCount() && draw.index < draw.shuffled.size() || !this.current(c)) return;
      // Commits possibly fewer winners than winnerCount once entrants run out; an empty list is
      // committed if no one qualifies.
      store.commitDraw(g.id(), List.copyOf(draw.winners)); draws.remove(g.id()); retries.remove(g.id());
   }

   private boolean eligible(GiveawayStore.Giveaway g, String actor, GiveawayHost.Member member) throws Exception {
      // An empty role list admits any role; otherwise the member needs at least one listed role.
      return member.present() && !member.bot() && (!g.requireLinked() || host.linked(actor)) && (g.roles().isEmpty() || member.roles().stream().anyMatch(g.roles()::contains));
   }

   private boolean owns(GiveawayHost.Context c, GiveawayStore.Giveaway g) { return c.guild().equals(g.guild()) && c.settings().channel().equals(g.channel()); }
   /**
    * Comparing against host.context() makes any change in connection, session or settings render
    * older contexts stale.
    */
   private boolean current(GiveawayHost.Context c) { return !closed && c.connected() && c.settings().enabled() && !c.guild().isEmpty() && !c.settings().channel().isEmpty() && host.context().equals(c); }
   private void require(GiveawayHost.Context c) { if (!this.current(c)) throw new IllegalStateException("Giveaways disabled or unavailable"); }
   /**
    * The future fails with a TimeoutException if the worker reaches it more than 15 s after
    * submission. It stays in pending until completed so close can cancel it. The isDone check
    * skips tasks already cancelled by close. Throwable is caught so errors fail the future instead
    * of escaping the worker task.
    */
   private <T> CompletableFuture<T> submit(Callable<T> operation) {
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
      CompletableFuture<T> future = new CompletableFuture<>();
      pending.add(future);
      future.whenComplete((v, e) -> pending.remove(future));
      if (closed) { future.completeExceptionally(new RejectedExecutionException("Giveaways closed")); return future; }
      try { worker.execute(() -> { if (future.isDone()) return; if (System.nanoTime() >= deadline) { future.completeExceptionally(new TimeoutException("Giveaway queue deadline reached")); return; } if (closed) { future.completeExceptionally(new RejectedExecutionException("Giveaways closed")); return; } try { future.complete(operation.call()); } catch (Throwable e) { future.completeExceptionally(e); } }); }
      catch (RejectedExecutionException ex) { future.completeExceptionally(ex); }
      return future;
   }
   /**
    * Synchronized because button callbacks, the timer and the worker all call it; host.warning
    * fires at most once per 60 s.
    */
   private synchronized void warn() { long now = clock.millis(); if (lastWarning == Long.MIN_VALUE || now - lastWarning >= 60_000) { lastWarning = now; host.warning(); } }
   /**
    * closed is set first so new and queued work bails out. The wait is skipped on the worker
    * thread, since the worker cannot terminate while running its own task.
    */
   @Override public void close() { closed = true; timer.shutdownNow(); worker.shutdownNow(); pending.forEach(f -> f.cancel(false));
      if (Thread.currentThread() != workerThread) try { worker.awaitTermination(2, TimeUnit.SECONDS); if (worker.isTerminated()) closedStore.get(2, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } catch (ExecutionException | TimeoutException e) { warn(); } }
}
