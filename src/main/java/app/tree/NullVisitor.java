package app.tree;

/**
 * Walks a changed jar or zip file again without a snapshot writer (WalkUtil.walkPlain), so its
 * units are parsed into memory.
 */
final class NullVisitor extends SpecVisitor
{
    final void beginPlain(FileEntry file, LoadRequest request)
    {
        // A null writer makes encode parse into memory instead of into the snapshot.
        begin(file, request, null);
    }
}
