package hotspots_x_ray.languages.codeowners;

import hotspots_x_ray.languages.generated.CodeOwnersBaseListener;
import hotspots_x_ray.languages.generated.CodeOwnersParser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Collects the pattern and owners of each entry, in file order. A gitattributes entry with an
 *  `owners=` attribute takes its owners from that comma separated attribute value only; one
 *  without it names no owners and is left out. */
public class CodeOwnershipListener extends CodeOwnersBaseListener {
    public record CodeOwnerPattern(String pattern, List<String> owners) {}

    private final List<CodeOwnerPattern> patterns = new ArrayList<>();
    private final boolean gitAttributes;

    public CodeOwnershipListener(boolean gitAttributes) {
        this.gitAttributes = gitAttributes;
    }

    @Override
    public void exitEntry(CodeOwnersParser.EntryContext ctx) {
        List<String> words = new ArrayList<>();
        ctx.owner().forEach(o -> words.add(o.getText()));
        List<String> owners = gitAttributes ? null : words;
        for (int i = 0; i < words.size(); i++) {
            if (words.get(i).startsWith("owners=")) {
                String value = words.get(i).substring("owners=".length());
                if (value.isEmpty() && i + 1 < words.size()) value = words.get(i + 1);
                owners = new ArrayList<>();
                for (String o : value.split(",")) if (!o.isBlank()) owners.add(o.trim());
                break;
            }
        }
        if (owners != null) patterns.add(new CodeOwnerPattern(ctx.pattern().getText(), owners));
    }

    public List<CodeOwnerPattern> getCodeOwnerPatterns() {
        return patterns;
    }
}
