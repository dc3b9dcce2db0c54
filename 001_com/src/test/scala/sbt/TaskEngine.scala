package sbt

import sbt.std.Transform

/** sbt's own task engine (package private) on a task with no streams or dummies; settings compiled as sbt loads them */
object TaskEngine {
  def run[T](task: Task[T]): Result[T] = {
    val (service, shutdown) = CompletionService[Task[_], Completed](2)
    val engine = new Execute[Task](Execute.config(false), Execute.noTriggers, ExecuteProgress.empty[Task])(Transform(Transform.DummyTaskMap(Nil)))
    try engine.run(task)(service) finally shutdown()
  }

  /** with the transforms of sbt's load: a task knows the key it defines, by which sbt reports its failure */
  def make(settings: Seq[Def.Setting[_]]): Settings[Scope] =
    Def.make(internal.Load.finalTransforms(settings))(Seq(_), _ => Nil, Def.showFullKey)
}
