/*
 * Rewrites TestNG suites before they run so that each test is repeated once per configured
 * platform, and drops tests that are not named in a rerun list. alter derives a platform count and
 * a total thread count from the BrowserStack configuration and passes them to patchSuite for each
 * suite, which also recurses into child suites. Each clone gets a "-index" name suffix and a
 * "platform" parameter, and when threads are set the suite switches to running its tests in
 * parallel.
 */
package com.browserstack.testNgListeners;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.testng.IAlterSuiteListener;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

public class XMLSuiteClassListener implements IAlterSuiteListener {
  private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(XMLSuiteClassListener.class);

  private static void patchSuite(XmlSuite suite, int threadCount, int platformCount, BrowserStackConfig buildConfig) {

    int i, j;
    List<XmlTest> tests = suite.getTests();

    List<XmlTest> newTests = new CopyOnWriteArrayList<XmlTest>();

    final int totalNumberOfTests = tests.size();

    if(buildConfig.shouldPatch()) {
      if(threadCount != 0) {
        suite.setThreadCount(threadCount);
        if(buildConfig.getFramework()!=null && buildConfig.getFramework().contains("cucumber")){
          // alter yields a nonzero threadCount only when platforms exist, so this division has a
          // nonzero divisor; e.g. 6 threads over 3 platforms gives 2 data-provider threads.
          suite.setDataProviderThreadCount(threadCount/platformCount);
        }
      }
      boolean isClass=false,isMethod=false;
      // This is the share of the configured parallels for each original test, e.g. 5 parallels
      // over 2 tests is 2.5.
      double parallelsPerTest = (double) buildConfig.getNumberOfParallels().intValue() / totalNumberOfTests;

      // The loop stops at the first test that declares class or method parallelism, so at most one
      // of the two flags is set.
      for(i=0;i<totalNumberOfTests;i++){
        XmlTest test =  tests.get(i);
        if(test.getParallel() == XmlSuite.ParallelMode.CLASSES){
          isClass=true;break;
        }
        if(test.getParallel() == XmlSuite.ParallelMode.METHODS){
          isMethod=true;break;
        }
      }

      for(i=0;i < totalNumberOfTests; i++){
        XmlTest originalTest = tests.get(i);
        XmlTest test = originalTest;
        // With no platforms the original test is kept instead of a clone, and only TestOps
        // sessions rename it with a "-0" suffix.
        if(platformCount==0){
          if(buildConfig.isOBSSupportedTestNGCucumberSession()||buildConfig.getRerunTests() == null || buildConfig.getRerunTests().equals("null") || buildConfig.getRerunTests().contains(test.getName())){
            if(buildConfig.isTestOpsSession()){
              test.setName(test.getName()+"-"+0);
            }
            newTests.add(test);
          }
        }

        for(j=0; j<platformCount; j++){
          test = (XmlTest) originalTest.clone();
          test.setName(test.getName() + "-" + j);
          Map params = test.getAllParameters();
          params.put("platform", "" + j);
          test.setClasses(tests.get(i).getClasses());
          test.setParameters(params);
          test.setMethodSelectors(originalTest.getMethodSelectors());
          if(threadCount != 0 && (parallelsPerTest > 1 || suite.getParallel() == XmlSuite.ParallelMode.CLASSES || isClass || suite.getParallel() == XmlSuite.ParallelMode.METHODS || isMethod)) {
            // Shares below one round up to one thread and larger shares round down; the remainder
            // goes only to the first test's clones, e.g. 5 parallels over 2 tests gives test 0 3
            // threads and test 1 2 threads.
            int numberOfParallels = parallelsPerTest < 1 ? (int)Math.ceil(parallelsPerTest) : (int)Math.floor(parallelsPerTest);
            int diffCommand = (i == 0) ? parallelsPerTest > 1 ? (buildConfig.getNumberOfParallels().intValue() % totalNumberOfTests) : 0 : 0;
            test.setThreadCount(numberOfParallels + diffCommand);
            // Class parallelism is set first, and method parallelism, when the suite or a test
            // asks for it, overrides it.
            if(suite.getParallel() == XmlSuite.ParallelMode.CLASSES || isClass|| parallelsPerTest > 1){
              test.setParallel(XmlSuite.ParallelMode.CLASSES);
            }
            if(suite.getParallel() == XmlSuite.ParallelMode.METHODS || isMethod) {
              test.setParallel(XmlSuite.ParallelMode.METHODS);
            }
          }
          // A clone is kept for OBS Cucumber sessions, when no rerun list is given or it is the
          // literal "null", or when the list contains the original test's name.
          if(buildConfig.isOBSSupportedTestNGCucumberSession()||buildConfig.getRerunTests() == null || buildConfig.getRerunTests().equals("null") || buildConfig.getRerunTests().contains(originalTest.getName())) {
            newTests.add(test);
          }
        }
      }

    } else {
      for(i=0;i < totalNumberOfTests; i++){
        XmlTest originalTest = tests.get(i);
        XmlTest test = (XmlTest) originalTest.clone();
        test.setClasses(tests.get(i).getClasses());
        test.setMethodSelectors(originalTest.getMethodSelectors());
        // Unlike the patched branch, a null rerun list drops tests here, but alter reaches this
        // branch only with a non-null rerun list.
        if(buildConfig.isOBSSupportedTestNGCucumberSession()||buildConfig.getRerunTests() != null && (buildConfig.getRerunTests().equals("null") || buildConfig.getRerunTests().contains(originalTest.getName()))){
          newTests.add(test);
        }

      }
    }

    if(threadCount != 0) {
      suite.setParallel(XmlSuite.ParallelMode.TESTS);
    }

    // Child suites are rewritten with the same counts before this suite's test list is replaced.
    suite.getChildSuites().forEach(child -> patchSuite(child, threadCount, platformCount, buildConfig));
    suite.setTests(newTests);
  }

  @Override
  public void alter(List<XmlSuite> suites) {

    if(!UtilityMethods.getBrowserstackEnabled()) return;
    BrowserStackConfig buildConfig = BrowserStackConfig.getInstance();
    if (buildConfig != null && !buildConfig.enableTestNGListeners()) return;
    try {
      if(buildConfig == null || (!buildConfig.shouldPatch() && buildConfig.getRerunTests() == null)) {
        return;
      }
      Integer platforms = 0;
      if(buildConfig.getPlatforms() != null && !buildConfig.getPlatforms().isEmpty()) {
        platforms = buildConfig.getPlatforms().size();
      }
      Integer threads = platforms;
      // threads stays equal to the platform count, which may be 0, unless parallels are
      // configured; e.g. 2 parallels on 3 platforms gives 6.
      if(buildConfig.getNumberOfParallels() != null && threads != 0) {
        threads = buildConfig.getNumberOfParallels().intValue() * platforms;
      }

      // These copies are needed because threads and platforms are reassigned above, and the lambda
      // needs effectively final values.
      Integer finalThreads = threads;
      final Integer finalPlatforms = platforms;

      suites.forEach(suite -> {
        patchSuite(suite, finalThreads, finalPlatforms, buildConfig);
      });
    } catch (Exception e){
      // The exception is logged and not rethrown, so TestNG continues with the suites in whatever
      // state they reached.
      LOGGER.error("Error patching the TestNG suites: {}", e.toString());
    }
  }
}
