/*
 * Supplies a ReportHelper for injection from ReportModule.provideReportHelper; get and the static
 * create and provide methods all go through the static provideReportHelper.
 */
package app.report;

import com.weldezo.flow.report.helper.ReportHelper;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ReportHelperFactory implements Provider<ReportHelper> {
  private final ReportModule module;

  public ReportHelperFactory(ReportModule module) {
    this.module = module;
  }

  @Override
  public ReportHelper get() {
    return provideReportHelper(module);
  }

  public static ReportHelperFactory create(ReportModule module) {
    return new ReportHelperFactory(module);
  }

  public static ReportHelper provideReportHelper(ReportModule instance) {
    // Throws with Dagger's null-check message if the module returns null.
    return Preconditions.checkNotNull(instance.provideReportHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
