package oracle.dbtools.fs;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.FileAlreadyExistsException;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.fs.spi.FileSystemTree;
import oracle.dbtools.fs.spi.FileSystemTrees;

/**
 * In-memory file trees made by the provider of the application scope: a changed tree is a new
 * tree, and the tree it came from stays as it was.
 */
class FileSystemTreesTest
{
    @Test
    void modifyingATreeLeavesTheOriginalAsItWas() throws Exception
    {
        try (Services scope = Services.builder().load(getClass().getClassLoader()).build("Application Scope")) {
            FileSystemTrees trees = scope.acquire(FileSystemTrees.class);
            FileSystemTree original = trees.treeBuilder().mkdirs("a/b").create("a/b/one.txt", "one").build();
            FileSystemTree changed = original.modify().delete("a/b/one.txt").create("a/b/two.txt", "two").build();
            // one.txt is still in the original and two.txt is not
            assertThrows(FileAlreadyExistsException.class, () -> original.modify().create("a/b/one.txt", "again"));
            // Succeeds because two.txt went only into the changed tree; each modify() starts from
            // the tree it is called on.
            original.modify().create("a/b/two.txt", "new");
            assertThrows(FileAlreadyExistsException.class, () -> changed.modify().create("a/b/two.txt", "again"));
            changed.modify().create("a/b/one.txt", "new");
        }
    }
}
