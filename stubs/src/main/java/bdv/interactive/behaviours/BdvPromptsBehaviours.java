// Plain stand-in for the prompts library's BdvPromptsBehaviours: the stand-in viewer has no mouse or keys to attach to.
package bdv.interactive.behaviours;

import bdv.interactive.services.BdvPromptsService;

public class BdvPromptsBehaviours {

    public static void addPromptActionsTo(final BdvPromptsService service) {}

    public static void addNavigationActionsTo(final BdvPromptsService service) {}
}
