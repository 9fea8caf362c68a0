/*
 * Wires the plugin's services together on enable and tears them down on disable. onEnable builds
 * the scheduler wrapper, integration hooks and settings loader, starts the first asynchronous file
 * load and opens storage. It then creates the feature services, which read settings through the
 * loader's supplier, and registers their commands and listeners. Players already online get their
 * state loaded at once, and step triggers refresh when the first file load ends, whether it
 * succeeded or not. onDisable closes the services that own threads or files, each guarded against
 * a partial start.
 */
package net.velrirel.startflow;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class StartFlowPlugin extends JavaPlugin {

    /** bStats service ID for this plugin. */
    private static final int METRICS_ID = 0;

    private ExecutorService configurationExecutor;
    private GuideSettingsLoader settingsLoader;
    private Messages messages;
    private Storage storage;
    private ProgressService progressService;
    private StepTriggers stepTriggers;
    private DailyReward dailyReward;
    private PlayTime playTime;
    private RulesGate rulesGate;
    private StarterKit starterKit;
    private Templates templates;
    private Tasks tasks;
    private UpdateCheck updateCheck;

    @Override
    public void onEnable() {
        // One daemon thread shared by the settings loader and templates, so their file work runs
        // one task at a time and does not keep the JVM alive.
        configurationExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "StartFlow-Config");
            thread.setDaemon(true);
            return thread;
        });
        tasks = new Tasks(this);
        // The same hook instances go to the settings loader and step triggers, and are retried
        // below.
        VaultLink vaultLink = new VaultLink(this);
        ClaimLink claimLink = new ClaimLink(this);
        settingsLoader = new GuideSettingsLoader(this, configurationExecutor, vaultLink, claimLink);
        // Messages reads settings through the loader's supplier, so it sees each reload;
        // messages::reload is the callback handed to that reload.
        messages = new Messages(this, settingsLoader::settings);
        CompletableFuture<Void> initialFiles = settingsLoader.reload(messages::reload);
        // A failed first load is only logged; startup continues.
        initialFiles.exceptionally(error -> { getLogger().warning("Could not load StartFlow files: " + Errors.concise(error)); return null; });

        storage = new Storage(getDataFolder().toPath().resolve("startflow.db"));
        Feedback feedback = new Feedback(this, messages, settingsLoader::settings, tasks);
        RewardService rewardService = new RewardService(
            this,
            storage,
            messages,
            settingsLoader::settings,
            tasks
        );
        dailyReward = new DailyReward(this, storage, messages, settingsLoader::settings, tasks);
        playTime = new PlayTime(this, storage, messages, settingsLoader::settings, tasks);
        starterKit = new StarterKit(this, storage, messages, settingsLoader::settings, tasks);
        rulesGate = new RulesGate(this, storage, messages, starterKit, settingsLoader::settings, tasks);
        JoinMessages joinMessages = new JoinMessages(messages, settingsLoader::settings);
        // Each completed step goes first to the reward service, then to feedback.
        progressService = new ProgressService(
            storage,
            settingsLoader::enabledStepIds,
            completion -> {
                rewardService.completed(completion);
                feedback.completed(completion);
            }
        );
        // A database failure is logged but does not stop the plugin from enabling.
        storage.initialize().exceptionally(error -> {
            getLogger().severe("Could not initialize the StartFlow database: " + Errors.concise(error));
            return null;
        });
        stepTriggers = new StepTriggers(
            this,
            progressService,
            settingsLoader::settings,
            vaultLink,
            claimLink,
            tasks
        );
        // whenComplete runs after success or failure, so triggers refresh in either case.
        initialFiles.whenComplete((unused, error) -> tasks.global(stepTriggers::refresh));

        GuideMenu menu = new GuideMenu(this, progressService, messages, settingsLoader::settings, tasks);
        AdminMenu adminMenu = new AdminMenu(
            this,
            progressService,
            messages,
            settingsLoader,
            stepTriggers,
            tasks
        );
        ReportMenu reportMenu = new ReportMenu(
            this,
            storage,
            messages,
            settingsLoader,
            tasks,
            adminMenu::open
        );
        // Set after construction because the report menu itself is built with adminMenu::open.
        adminMenu.setReportMenu(reportMenu);
        templates = new Templates(this, configurationExecutor, settingsLoader, messages, stepTriggers, tasks);
        GuideCommands commands = new GuideCommands(
            this,
            progressService,
            messages,
            settingsLoader,
            menu,
            adminMenu,
            reportMenu,
            stepTriggers,
            dailyReward,
            playTime,
            rulesGate,
            starterKit,
            templates,
            tasks
        );
        // Every alias shares one executor and tab completer.
        register("rehber", commands);
        register("basla", commands);
        register("startflow", commands);
        register("rules", commands);
        register("kurallar", commands);

        registerEvents(progressService);
        registerEvents(dailyReward);
        registerEvents(playTime);
        registerEvents(playTime.activity());
        registerEvents(rulesGate);
        registerEvents(starterKit);
        registerEvents(joinMessages);
        registerEvents(menu);
        registerEvents(adminMenu);
        registerEvents(reportMenu);
        registerEvents(stepTriggers);

        // Covers players already online when the plugin enables, who get no join event.
        for (Player player : getServer().getOnlinePlayers()) {
            progressService.load(player.getUniqueId());
            dailyReward.load(player.getUniqueId());
            playTime.load(player.getUniqueId());
            playTime.start(player);
            rulesGate.load(player.getUniqueId());
        }
        registerPlaceholders();
        // Retry the hooks on the global scheduler and reload settings only
        // when their availability changed.
        tasks.global(() -> {
            // Availability is read before the retry so the comparison below shows whether the
            // retry changed it.
            boolean vaultAvailable = vaultLink.isAvailable();
            boolean claimAvailable = claimLink.isAvailable();
            vaultLink.retry();
            claimLink.retry();
            if (vaultAvailable != vaultLink.isAvailable()
                || claimAvailable != claimLink.isAvailable()) {
                settingsLoader.reload(messages::reload).whenComplete((unused, error) ->
                    tasks.global(stepTriggers::refresh));
            }
        });
        registerEvents(new Welcome(
            this,
            storage,
            messages,
            settingsLoader::settings,
            initialFiles,
            tasks
        ));
        updateCheck = new UpdateCheck(this, messages, tasks);
        registerEvents(updateCheck);
        updateCheck.start();
        // Chart values are computed when bStats collects data, from the settings current at that
        // moment.
        Metrics metrics = new Metrics(this, METRICS_ID);
        metrics.addCustomChart(new SimplePie("enabled_steps", this::enabledStepCount));
        metrics.addCustomChart(new SimplePie("default_language", this::defaultLanguageName));
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have stopped before creating it; the
        // config executor is shut down last, after the services are closed.
        if (playTime != null) {
            playTime.close();
        }
        if (updateCheck != null) {
            updateCheck.close();
        }
        if (stepTriggers != null) {
            stepTriggers.close();
        }
        if (storage != null) {
            storage.close();
        }
        if (configurationExecutor != null) {
            configurationExecutor.shutdown();
        }
    }

    public ProgressService progress() {
        return progressService;
    }

    public StepTriggers triggers() {
        return stepTriggers;
    }

    public DailyReward dailyReward() {
        return dailyReward;
    }

    public PlayTime playTime() {
        return playTime;
    }

    public RulesGate rulesGate() {
        return rulesGate;
    }

    public StarterKit starterKit() {
        return starterKit;
    }

    public Templates templates() {
        return templates;
    }

    public Tasks tasks() {
        return tasks;
    }

    private void register(String name, GuideCommands commands) {
        // getCommand returns null for a name not declared in the plugin description, and such a
        // name is skipped.
        PluginCommand command = getCommand(name);
        if (command != null) {
            command.setExecutor(commands);
            command.setTabCompleter(commands);
        }
    }

    private void registerEvents(Listener listener) {
        getServer().getPluginManager().registerEvents(listener, this);
    }

    private void registerPlaceholders() {
        // Placeholders register only when PlaceholderAPI is enabled; otherwise this logs and
        // returns.
        if (!getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            getLogger().info("PlaceholderAPI not found; placeholder expansion is disabled.");
            return;
        }

        new Placeholders(
            this,
            progressService,
            dailyReward,
            playTime,
            messages,
            settingsLoader
        ).register();
    }

    /**
     * Counts the steps enabled in the current settings.
     */
    private String enabledStepCount() throws Exception {
        return String.valueOf(settingsLoader.settings().enabledStepIds().size());
    }

    private String defaultLanguageName() throws Exception {
        return settingsLoader.settings().defaultLanguage();
    }
}
